/*
 * Maps a name to config/<name>.json and converts between that file's JSON and a bean with
 * fastjson2. A read failure becomes an unchecked BusinessException, while writing goes through
 * Tools.writeStringToFile.
 */
package org.selvevia.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.selvevia.model.Enums;

import com.alibaba.fastjson2.JSON;

/**
 * Reads config/&lt;name&gt;.json into a bean, and writes one back.
 */
public class ConfigLoader {

    public <T> T load(String name, Class<T> clazz) {
        File file = Enums.Dirs.Config.toPath(name + ".json");
        try {
            return JSON.parseObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8), clazz);
        } catch (IOException e) {
            throw new Exceptions.BusinessException(e);
        }
    }

    public void save(String name, Object config) {
        Tools.writeStringToFile(Enums.Dirs.Config.toPath(name + ".json"), JSON.toJSONString(config));
    }
}
