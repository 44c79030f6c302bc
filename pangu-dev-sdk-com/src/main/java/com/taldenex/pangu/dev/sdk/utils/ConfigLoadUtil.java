/*
 * Resolves configuration values in a fixed order: an explicitly passed value first, then a
 * ResourceBundle properties file, then environment variables read through Env. Any value carrying
 * the {Crypto. prefix is decrypted by a pluggable ConfigCryptor before it is returned. The static
 * initializer picks the bundle base name (default "llm", overridable by an environment variable),
 * loads the bundle, and then instantiates the cryptor class named under
 * sdk.crypto.implementation.path. The bundle and the cryptor are shared static state, and
 * setBundle and setBaseName reload the cryptor so that it follows the new bundle.
 */
package com.taldenex.pangu.dev.sdk.utils;

import com.taldenex.pangu.dev.sdk.api.callback.ConfigCryptor;
import com.taldenex.pangu.dev.sdk.env.Env;
import com.taldenex.pangu.dev.sdk.env.EnvName;
import com.taldenex.pangu.dev.sdk.exception.DecryptFailedException;

import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置加载工具类，加载用户配置.properties文件或者环境变量.
 */
public class ConfigLoadUtil {
    private static final Logger log = LoggerFactory.getLogger(ConfigLoadUtil.class);
    
    private static final String CRYPTO_TAG_PREFIX = "{Crypto.";
    
    private static final String CRYPTO_TAG_END = "}";
    
    private static final String CRYPTO_PATH = "sdk.crypto.implementation.path";
    
    private static String baseName = "llm";
    
    private static ResourceBundle bundle;
    
    private static ConfigCryptor configCryptor = null;
    
    /**
     * 构造函数
     */
    private ConfigLoadUtil() {
    }
    
    static {
        // The base name comes from the environment variable whose name is EnvName.CONFIG_NAME's
        // text; if that variable is unset or empty, "llm" is kept.
        if (StringUtils.isNotEmpty(System.getenv(EnvName.CONFIG_NAME.getText()))) {
            baseName = System.getenv(EnvName.CONFIG_NAME.getText());
        }
        // The bundle must load before the cryptor, because loadConfigCryptor reads the cryptor
        // class name from the bundle.
        loadBundle();
        loadConfigCryptor();
    }
    
    private static void loadBundle() {
        try {
            bundle = ResourceBundle.getBundle(baseName);
        } catch (MissingResourceException e) {
            log.debug("Fail to load property file");
            // A missing properties file is not fatal: with bundle null, every lookup falls through
            // to environment variables.
            bundle = null;
        }
    }
    
    private static void loadConfigCryptor() {
        // Returns without touching configCryptor, so a cryptor set earlier by setConfigDecryptor
        // survives a reload when no class path is configured.
        if (bundle == null || !bundle.containsKey(CRYPTO_PATH) || StringUtils.isEmpty(bundle.getString(CRYPTO_PATH))) {
            log.debug("decryptor is not configured.");
            return;
        }
        try {
            String cryptoClassName = bundle.getString(CRYPTO_PATH);
            // The class needs an accessible no-arg constructor; on failure the error is only
            // logged and the previous cryptor (null at startup) stays, so tagged values then
            // resolve to null.
            configCryptor = (ConfigCryptor) Class.forName(cryptoClassName).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            log.error("decryptor initialization error. {}", e.getLocalizedMessage());
        }
    }
    
    /**
     * 加载配置文件或环境变量中的String配置.
     *
     * @param value       配置文件或环境变量中的String配置，如果直接配置该值不为null，则优先使用该值返回
     * @param confItem    配置对应配置项的key值
     * @return String     返回对应配置值，如果没有设置该配置值，则返回null
     */
    public static String getStringConf(String value, String confItem) {
        if (value != null) {
            return value;
        }
        // The file value wins; the environment is consulted only when the file yields nothing and
        // confItem matches the text of some EnvName, otherwise the result is null.
        return loadProp(confItem).orElse(EnvName.fromText(confItem) == null ? null :
                loadPropFromEnv(EnvName.fromText(confItem)).orElse(null));
    }
    
    /**
     * 加载配置文件或环境变量中的String配置.
     *
     * @param value       配置文件或环境变量中的String配置，如果直接配置该值不为null，则优先使用该值返回
     * @param envName     配置对应配置项的key值
     * @return String     返回对应配置值，如果没有设置该配置值，则返回null
     */
    public static String getStringConf(String value, EnvName envName) {
        if (value != null) {
            return value;
        }
        return loadProp(envName.getText()).orElse(loadPropFromEnv(envName).orElse(null));
    }
    
    /**
     * 加载配置文件或环境变量中的Integer配置.
     *
     * @param value       配置文件或环境变量中的Integer配置，如果直接配置该值不为null，则优先使用该值返回
     * @param confItem    配置对应配置项的key值
     * @return Integer    返回对应配置值，如果没有设置该配置值，则返回null
     */
    public static Integer getIntConf(Integer value, String confItem) {
        if (value != null) {
            return value;
        }
        String confValue = getStringConf(null, confItem);
        // A missing or unparsable value yields null rather than an exception; for example "42"
        // gives 42 and "abc" gives null.
        return NumberUtils.isParsable(confValue) ? NumberUtils.createInteger(confValue) : null;
    }
    
    /**
     * 加载配置文件或环境变量中的Integer配置.
     *
     * @param value       配置文件或环境变量中的Integer配置，如果直接配置该值不为null，则优先使用该值返回
     * @param envName     配置对应配置项的key值
     * @return Integer    返回对应配置值，如果没有设置该配置值，则返回null
     */
    public static Integer getIntConf(Integer value, EnvName envName) {
        if (value != null) {
            return value;
        }
        Optional<String> optStr = loadProp(envName.getText());
        if (optStr.isPresent() && !StringUtils.isEmpty(optStr.get())) {
            // Unlike the String-key overload, Integer.parseInt here throws NumberFormatException
            // on non-numeric text from either source.
            return optStr.map(Integer::parseInt).get();
        } else {
            return loadPropFromEnv(envName).map(Integer::parseInt).orElse(null);
        }
    }
    
    /**
     * 加载配置文件或环境变量中的Boolean配置.
     *
     * @param value       配置文件或环境变量中的Boolean配置，如果直接配置该值不为null，则优先使用该值返回
     * @param confItem    配置对应配置项的key值
     * @return Boolean    返回对应配置值，如果没有设置该配置值，则返回false
     */
    public static Boolean getBooleanConf(Boolean value, String confItem) {
        if (value != null) {
            return value;
        }
        // A missing value defaults to "false"; BooleanUtils maps text such as "true", "yes" or
        // "on" to TRUE, while unrecognised text such as "maybe" yields null rather than false.
        return BooleanUtils.toBooleanObject(StringUtils.defaultString(getStringConf(null, confItem), "false"));
    }
    
    /**
     * 加载配置文件或环境变量中的Boolean配置.
     *
     * @param value       配置文件或环境变量中的Boolean配置，如果直接配置该值不为null，则优先使用该值返回
     * @param envName     配置对应配置项的key值
     * @return Boolean    返回对应配置值，如果没有设置该配置值，则返回false
     */
    public static Boolean getBooleanConf(Boolean value, EnvName envName) {
        return getBooleanConf(value, envName.getText());
    }
    
    private static Optional<String> loadPropFromEnv(EnvName envName) {
        // Environment values are also decrypted; the enum constant name is passed only as the key
        // for log messages.
        return Env.get(envName).map(v -> decryptIfNeed(envName.name(), v));
    }
    
    /**
     * 从用户配置文件中获取配置的属性
     *
     * @param propName 属性名
     * @return 获取到的属性值(可空)
     */
    public static Optional<String> loadProp(String propName) {
        if (bundle == null || StringUtils.isEmpty(propName)) {
            log.debug("Fail to load property file");
            return Optional.empty();
        }
        String res = null;
        try {
            // getString throws MissingResourceException for an absent key and ClassCastException
            // for a non-String value; both are logged and treated as unset.
            res = decryptIfNeed(propName, bundle.getString(propName));
        } catch (MissingResourceException e) {
            log.debug("Can not find value for the given propName: {}", propName);
        } catch (ClassCastException e) {
            log.debug("The value found for the given propName: {} is not String", propName);
        }
        // Empty results, including the null from a failed decryption, become Optional.empty so
        // that callers fall through to the environment.
        return StringUtils.isEmpty(res) ? Optional.empty() : Optional.of(res);
    }
    
    /**
     * 校验配置文件或环境变量中是否有该配置值
     *
     * @param propName 属性名
     * @return boolean 配置文件和环境变量中均无对应配置值时返回true
     */
    public static boolean propEmpty(String propName) {
        // Unlike the getters, this checks the environment variable named exactly propName, with no
        // EnvName mapping; it returns true only when both the file and the environment are empty.
        boolean isConfEmpty = StringUtils.isEmpty(propName) ||
                bundle == null || !bundle.containsKey(propName) ||
                StringUtils.isEmpty(bundle.getString(propName));
        return isConfEmpty && StringUtils.isEmpty(System.getenv(propName));
    }
    
    private static String decryptIfNeed(String configKey, String configValue) {
        if (StringUtils.isEmpty(configValue) || !configValue.startsWith(CRYPTO_TAG_PREFIX)) {
            return configValue;
        }
        // A tagged value without a cryptor resolves to null, never to the raw encrypted text.
        if (configCryptor == null) {
            log.debug("decryptor is not configured.");
            return null;
        }
        String cryptoValue = configValue.substring(CRYPTO_TAG_PREFIX.length());
        // Splits only at the first closing brace; for example, "{Crypto.custom}abc" becomes
        // "custom}abc", then the parts "custom" and "abc", which are passed to decrypt.
        String[] values = cryptoValue.split(CRYPTO_TAG_END, 2);
        // With no closing brace there is only one part, so the value resolves to null.
        if (values.length <= 1) {
            log.debug("configured value does not match the format: {Crypto.custom}encrypted value");
            return null;
        }
        try {
            return configCryptor.decrypt(values[0], values[1]);
        } catch (DecryptFailedException e) {
            log.debug("Can't decrypt config value of {}, caused by: {}", configKey, e.getLocalizedMessage());
            return null;
        }
    }
    
    /**
     * 设置配置文件解密工具类
     *
     * @param configCryptor 配置值解密实现类
     */
    public static void setConfigDecryptor(ConfigCryptor configCryptor) {
        // Replaces the cryptor directly; a later setBundle or setBaseName whose bundle configures
        // the class path will overwrite it.
        ConfigLoadUtil.configCryptor = configCryptor;
    }
    
    /**
     * 设置配置ResourceBundle并重新加载解密工具类
     *
     * @param bundle 配置ResourceBundle
     */
    public static void setBundle(ResourceBundle bundle) {
        ConfigLoadUtil.bundle = bundle;
        // Reloads the cryptor from the new bundle's class path; if that bundle lacks the key, the
        // current cryptor is kept.
        loadConfigCryptor();
    }
    
    /**
     * 设置配置文件baseName并重新加载配置
     *
     * @param name 配置文件baseName
     */
    public static void setBaseName(String name) {
        baseName = name;
        // If no file exists for the new base name, bundle becomes null and only environment
        // variables are consulted.
        loadBundle();
        loadConfigCryptor();
    }
}
