/*
 * Resolves a part-of-speech tag string to a Nature, creating one when Nature.fromString does not
 * know the name.
 */
package com.hankcs.hanlp.utility;

import com.hankcs.hanlp.corpus.tag.Nature;

import java.util.LinkedHashSet;

/**
 * 词库工具
 *
 */
public class LexiconUtility
{
    /**
     * 将字符串词性转为Nature
     * @param name 字符串词性
     * @param customNatureCollector 一个可自定义的收集集合
     * @return Nature实例
     */
    public static Nature convertStringToNature(String name, LinkedHashSet<Nature> customNatureCollector)
    {
        Nature nature = Nature.fromString(name);
        if (nature == null)
        {
            // Only newly created natures reach the collector; a known name is returned unrecorded,
            // and a null collector simply skips recording.
            nature = Nature.create(name);
            if (customNatureCollector != null) customNatureCollector.add(nature);
        }
        return nature;
    }
}
