/*
 * Offers deprecated static entry points over the shared state of AbstractConfigTools: the
 * interval, the config map and the scheduled pool. Every load overload goes through coreLoad. With
 * both a file-name pattern and an extension set, coreLoad watches a directory and writes its
 * property files into the config map. Otherwise it builds a config object from the directory and
 * hands it to ConfigRouteTools. getI18nString reads the same map, and loadData schedules polling
 * of that map.
 */
package welnevan.config.config;

import welnevan.config.config.listener.IConfigChangeListener;
import welnevan.config.config.loader.ConfigToolsConfigLoader;
import welnevan.config.data.DataChangeListener;
import welnevan.config.data.I18nTools;
import welnevan.config.data.IDataChangeListener;
import welnevan.config.file.monitor.PathFileMonitor;
import welnevan.config.file.monitor.PropertyFileListener;
import welnevan.config.model.ConfigValueDTO;

import com.google.common.base.Strings;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@Deprecated
public class ConfigTools3 extends AbstractConfigTools
{
    @Deprecated
    public static void loadData(IDataChangeListener iDataChangeLister)
    {
        // A null listener throws a NullPointerException with this message before anything is
        // scheduled.
        DataChangeListener listener = new DataChangeListener(interval, configMap, Objects.requireNonNull(iDataChangeLister, "DataChangeLister is NULL"));
        // The first run has no delay. Later runs repeat at the listener's own query interval, in
        // milliseconds, on the shared pool.
        scheduledThreadPool.scheduleAtFixedRate(listener, 0, listener.getQueryInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * 返回某个键对应的国际化value
     *
     * @param lang 语言,如:en,zh_CN,zh_TW
     * @param key  国际化key
     * @return 国际化value,未找到时返回空串
     */
    public static String getI18nString(String lang, String key)
    {
        // Example: lang "zh_CN" and key "title" are looked up first. If that entry is absent, the
        // "en" key for "title" is tried. When lang is already English, there is no second lookup.
        String enKey = I18nTools.buildI18nKey(lang, key);
        ConfigValueDTO valueDTO = configMap.get(enKey);

        //如果未获取到对应语言的值,且不为英语,则默认读取英语
        if (Objects.isNull(valueDTO) && !I18nTools.isLangEN(lang))
        {
            enKey = I18nTools.buildI18nKey("en", key);
            valueDTO = configMap.get(enKey);
        }

        if (Objects.isNull(valueDTO))
        {
            return "";
        }
        // An entry whose value is null also yields the empty string.
        return Strings.nullToEmpty(valueDTO.getValue());
    }

    /**
     * 配置加载核心处理
     *
     * @param dir             配置路径
     * @param fileNamePattern 文件名过滤表达式.若为null,则走配置中心方案加载
     * @param extSet          扩展名过滤.若为null,则走配置中心方案加载
     * @param recursive       是否递归搜索
     * @param listener        change event listener
     */
    private static void coreLoad(String dir, String fileNamePattern, Set<String> extSet, boolean recursive, IConfigChangeListener listener)
    {
        // A null pattern or extension set routes everything to the config center path, even when
        // the other argument is given.
        if (fileNamePattern == null || extSet == null)
        {
            //use ConfigCenter solution
            new ConfigRouteTools().loadConfig(ConfigToolsConfigLoader.getConfigObj(replaceDirectoryPath(dir)), listener);
            return;
        }

        PathFileMonitor monitor = new PathFileMonitor(interval);
        // The file monitor uses the inherited interval and writes changes straight into the shared
        // config map.
        monitor.monitorPath(replaceDirectoryPath(dir), fileNamePattern, extSet, new PropertyFileListener(false, configMap), recursive).start();
    }

    /**
     * 配置加载方法
     *
     * @param filePath        文件加载路径
     * @param fileNamePattern 文件加载名称
     * @param extSet          支持后缀列表
     * @param recursive       是否递归加载
     */
    public static void load(String filePath, String fileNamePattern, Set<String> extSet, boolean recursive)
    {
        coreLoad(filePath, fileNamePattern, extSet, recursive, null);
    }

    /**
     * 配置加载方法.自定义扩展名过滤
     */
    public static void load(String dir, Set<String> extSet)
    {
        // This matches every file name with the given extensions and searches subdirectories.
        coreLoad(dir, "*", extSet, true, null);
    }

    public static void load(String dir, IConfigChangeListener listener)
    {
        // With a null pattern and a null extension set, this takes the config center route, where
        // the recursive flag is not used.
        coreLoad(dir, null, null, false, listener);
    }

    public static void load(String dir)
    {
        coreLoad(dir, null, null, false, null);
    }

    public static void load()
    {
        // Takes the config center route with no directory and no listener.
        coreLoad(null, null, null, false, null);
    }
}
