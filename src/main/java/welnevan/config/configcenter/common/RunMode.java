package welnevan.config.configcenter.common;

/**
 * @desc 启动模式：服务器；本地；混合
 */
public final class RunMode
{
    /**
     * only local load config
     * configCenter is ignored
     */
    public static final int LOCAL = 1;

    /**
     * only config server load config
     * localMacro is ignored
     */
    public static final int SERVER = 2;

    /**
     * in mix mode,config server override local config
     */
    public static final int MIX = 3;
}
