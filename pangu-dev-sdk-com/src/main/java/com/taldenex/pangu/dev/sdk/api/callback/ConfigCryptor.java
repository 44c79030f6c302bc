package com.taldenex.pangu.dev.sdk.api.callback;

import com.taldenex.pangu.dev.sdk.exception.DecryptFailedException;

/**
 * 配置值解密接口，由调用方实现，
 * 通过配置项 sdk.crypto.implementation.path 指定实现类名，或调用 ConfigLoadUtil.setConfigDecryptor 设置
 */
public interface ConfigCryptor {
    /**
     * 解密配置值，配置格式为 {Crypto.cipherId}cipherText
     *
     * @param cipherId   加密标识
     * @param cipherText 密文
     * @return 明文
     * @throws DecryptFailedException 解密失败
     */
    String decrypt(String cipherId, String cipherText) throws DecryptFailedException;
}
