/*
 * Loads configuration according to the run mode: it first sets the override levels and the
 * properties extension set, then starts a local directory monitor, a config center load, or both.
 * Every source reports changes to the same listener. The config center path also reads one secret
 * from AWS Secrets Manager and stores it under a name built from the non-empty project, module,
 * env and region. The total time taken is logged in seconds.
 */
package welnevan.config.config;

import welnevan.config.config.listener.IConfigChangeListener;
import welnevan.config.configcenter.ConfigCenterService;
import welnevan.config.configcenter.common.ConfigOverrideTools;
import welnevan.config.configcenter.common.RunMode;
import welnevan.config.file.monitor.FileContentListener;
import welnevan.config.file.monitor.PathFileMonitor;
import welnevan.config.model.ConfigToolConfigDTO;
import welnevan.config.model.LocalConfigDTO;
import welnevan.config.model.SecretManagerConfig;
import welnevan.config.secret.AwsSecretsManagerUtil;

import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 配置加载工具类
 * 1、依据标识构造不同环境组合
 * 2、本地目录配置加载及动态监听加载
 * 3、配置中心加载配置
 */
public class ConfigRouteTools
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigRouteTools.class);

    /**
     * initParameter runs before any branch so the levels and extensions are set before any source
     * is read. A run mode other than the three constants matches no case, so nothing is loaded,
     * but the finish line is still logged.
     */
    public void loadConfig(ConfigToolConfigDTO configObj, IConfigChangeListener listener)
    {
        long start = System.currentTimeMillis();

        //1.数据预处理设置
        this.initParameter(configObj);

        //2.加载环境数据
        switch (configObj.getRunMode())
        {
            case RunMode.MIX:
                // In mixed mode the local monitor is started before the config center load.
                this.localStart(configObj, listener);
                this.configCenterStart(configObj, listener);
                break;
            case RunMode.LOCAL:
                this.localStart(configObj, listener);
                break;
            case RunMode.SERVER:
                this.configCenterStart(configObj, listener);
                break;
        }

        // Milliseconds divided by 1000.0 give fractional seconds, for example 1500 ms is logged as
        // 1.5.
        logger.info("loading finished,runMode:[{}] time consume:[{}]s", configObj.getRunMode(), (System.currentTimeMillis() - start) / 1000.0);
    }

    /**
     * properties配置格式 parameter 预处理
     */
    private void initParameter(ConfigToolConfigDTO configObj)
    {
        //set config override level
        ConfigOverrideTools.initLevels(configObj.getProject(), configObj.getModule(), configObj.getEnv(), configObj.getRegion());
        ConfigValueTools.addExtSet(configObj.getPropertiesExtension());
    }

    private void localStart(ConfigToolConfigDTO configObj, IConfigChangeListener listener)
    {
        LocalConfigDTO localInitInfo = configObj.getLocalConfig();

        PathFileMonitor monitor = new PathFileMonitor(localInitInfo.getRefreshInterval());
        // The null pattern and null extension set are passed as given. The monitor polls at the
        // local refresh interval, and start() begins watching the directory.
        monitor.monitorPath(AbstractConfigTools.replaceDirectoryPath(localInitInfo.getPath()), null, null, new FileContentListener(false, listener), localInitInfo.getRecursive()).start();
    }

    private void configCenterStart(ConfigToolConfigDTO configObj, IConfigChangeListener listener)
    {
        new ConfigCenterService(configObj.getConfigCenterConfig()).load(listener);

        // The secret is fetched only after the config center load has returned.
        this.loadSecretsFromAws(configObj, listener);
    }

    @SuppressWarnings("DuplicatedCode")
    private void loadSecretsFromAws(ConfigToolConfigDTO configObj, IConfigChangeListener listener)
    {
        SecretManagerConfig secretCfg = configObj.getSecretManagerConfig();
        // A missing or invalid secret config skips the secret step without logging.
        if (secretCfg == null || !secretCfg.isValid())
        {
            return;
        }

        // Example: project "shop", module "", env "prod" and region null give "shop.prod.", so the
        // name is "shop.prod.SecretManager".
        String prefix = "";
        prefix = this.appendPrefix(prefix, configObj.getProject());
        prefix = this.appendPrefix(prefix, configObj.getModule());
        prefix = this.appendPrefix(prefix, configObj.getEnv());
        prefix = this.appendPrefix(prefix, configObj.getRegion());

        String secretFilename = prefix + "SecretManager";
        // The listener is registered before the update, so it is already in place when the fetched
        // content is stored.
        ConfigValueTools.registerListener(secretFilename, 5, listener);

        try
        {
            String content = AwsSecretsManagerUtil.loadSecretsFromAws(secretCfg.getRegion(), secretCfg.getSecretName());
            ConfigValueTools.update(secretFilename, content);
        }
        catch (Exception ex)
        {
            // A failed fetch is only logged, with its stack trace as the last argument, and
            // loading goes on without the secret.
            logger.error("Failed load from aws secretmanager[region={}, name={}]. ERROR:", secretCfg.getRegion(), secretCfg.getSecretName(), ex);
        }
    }

    /**
     * Null or empty levels add nothing. Any other level is appended with a trailing dot.
     */
    private String appendPrefix(String prefix, String levelName)
    {
        if (!Strings.isNullOrEmpty(levelName))
        {
            prefix = prefix + levelName + ".";
        }
        return prefix;
    }
}
