/*
 * Maps file-name prefixes to override levels and gives a file the level of its longest matching
 * prefix; before initLevels runs, only "" at level 0 exists.
 */
package welnevan.config.configcenter.common;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @desc 配置覆盖级别：文件名前缀 project.module.env.region. 越长级别越高
 */
public final class ConfigOverrideTools
{
    /**
     * Swapped whole, so readers see either the old map or the new one.
     */
    private static volatile Map<String, Integer> levels = Collections.singletonMap("", 0);

    public static void initLevels(String project, String module, String env, String region)
    {
        Map<String, Integer> newLevels = new LinkedHashMap<>();
        String prefix = "";
        newLevels.put(prefix, 0);
        String[] names = {project, module, env, region};
        for (int i = 0; i < names.length; i++)
        {
            if (!Strings.isNullOrEmpty(names[i]))
            {
                prefix = prefix + names[i] + ".";
                // The level is the name's position, so skipped names leave gaps: project "p", an
                // empty module and env "dev" give "" at 0, "p." at 1 and "p.dev." at 3.
                newLevels.put(prefix, i + 1);
            }
        }
        levels = Collections.unmodifiableMap(newLevels);
    }

    /**
     * Prefix to level, lowest level first.
     */
    public static Map<String, Integer> getLevels()
    {
        return levels;
    }

    public static int getLevel(String fileName)
    {
        String longest = "";
        for (String prefix : levels.keySet())
        {
            // For example, "p.dev.app.properties" matches "p.dev.", which is level 3.
            if (fileName.startsWith(prefix) && prefix.length() > longest.length())
            {
                longest = prefix;
            }
        }
        return levels.getOrDefault(longest, 0);
    }
}
