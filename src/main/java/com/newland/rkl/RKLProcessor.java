/*
 * Entry point for remote key loading, kept as one lazily created instance. setAPI routes the
 * device API to the processor that matches its interface. start reads the config for an order and
 * hands it to the processor that matches its protocol type, and the key queries later ask that
 * same processor. The config read by start is kept in a field, so the queries depend on start
 * having run; before that they report no keys.
 */
package com.newland.rkl;

import android.util.Log;

import com.newland.rkl.api.FutureXAPI;
import com.newland.rkl.api.NewlandAPI;
import com.newland.rkl.api.NewlandAPIV2;
import com.newland.rkl.api.RKLAPI;
import com.newland.rkl.config.ProtocolType;
import com.newland.rkl.config.RKLConfig;
import com.newland.rkl.config.RKLConfigUtils;
import com.newland.rkl.exception.RKLException;
import com.newland.rkl.processor.futurex.FutureXProcessor;
import com.newland.rkl.processor.nl.NewlandRklProcessorV1;
import com.newland.rkl.processor.nl.NewlandRklProcessorV2;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * 远程密钥加载模块
 */
public class RKLProcessor {
    public static final String TAG = "RKLProcessor";
    private RKLConfig config;

    private RKLProcessor() {
    }

    /**
     * The holder class is loaded, and the instance built, only on the first getInstance call, and
     * class initialisation runs once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final RKLProcessor instance = new RKLProcessor();
    }

    public static final RKLProcessor getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 设置RKL API
     * @param api RKL API对象
     * @throws RKLException
     */
    public void setAPI(RKLAPI api) throws RKLException {
        try {
            if (api == null) {
                throw new RKLException(RKLException.RKL_API_NULL, "RKL API is null.");
            }
            // The V2 check comes first, so an object implementing both NewlandAPIV2 and NewlandAPI
            // goes to the V2 processor.
            if (api instanceof NewlandAPIV2) {
                NewlandRklProcessorV2.getInstance().setApi(api);
            } else if (api instanceof NewlandAPI) {
                NewlandRklProcessorV1.getInstance().setApi(api);
            } else if (api instanceof FutureXAPI) {
                FutureXProcessor.getInstance().setApi(api);
            } else {
                throw new RKLException(RKLException.UNSUPPORTED_RKL_API, "Unsupported RKL API.");
            }
        } catch (RKLException e) {
            // Every RKLException, including the two raised above, is rethrown with code ERROR, and
            // the original code and message are packed into its JSON text.
            throw new RKLException(RKLErrorCode.ERROR, e.toJson());
        }
    }

    /**
     * 启动密钥灌装流程
     * @param orderId 受理单号
     * @param listener {@link RKLListener}密钥灌装监听器
     * @throws InvalidParameterException
     */
    public void start(String orderId, RKLListener listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("RKL listener is null.");
        }
        Log.d(TAG, "RKL reads config.");
        try {
            // If reading fails, the field keeps whatever config an earlier start left, and the
            // listener gets ENDED with CONFIG_ERROR instead of an exception.
            config = RKLConfigUtils.getInstance().readConfig(orderId);
        } catch (RKLException e) {
            e.printStackTrace();
            listener.onStatusChanged(RKLStatus.ENDED, RKLErrorCode.CONFIG_ERROR, e.toJson());
            return;
        }

        String protocolType = config.getPROTOCAL_TYPE();
        // Each constant's code is compared against the value, so a null protocol type falls
        // through to the unsupported branch rather than throwing.
        if (ProtocolType.NLRKI.getCode().equals(protocolType)) {
            Log.d(TAG, "Newland RKL process.");
            // From here the chosen processor reports progress and results through the listener.
            NewlandRklProcessorV1.getInstance().start(config, listener);
        } else if (ProtocolType.NLRKIV2.getCode().equals(protocolType)) {
            Log.d(TAG, "Newland RKL V2 process.");
            NewlandRklProcessorV2.getInstance().start(config, listener);
        } else if (ProtocolType.FUTUREX.getCode().equals(protocolType)) {
            Log.d(TAG, "FutureX RKL process.");
            FutureXProcessor.getInstance().start(config, listener);
        } else {
            listener.onStatusChanged(RKLStatus.ENDED, RKLErrorCode.CONFIG_ERROR,
                    RKLException.toJson(RKLException.UNSUPPORTED_PROTOCOL, "Unsupported protocol: " + protocolType));
        }

    }

    /**
     * 获取已灌装的密钥数量
     * 
     * @return int 已灌装的密钥数量
     * @throws RKLException
     */
    public int getInstalledKeyNum() throws RKLException {
        try {
            // Before any successful start there is no protocol to ask, so the count is 0.
            if (config == null) {
                return 0;
            }
            if (ProtocolType.NLRKI.getCode().equals(config.getPROTOCAL_TYPE())) {
                return NewlandRklProcessorV1.getInstance().getKeyCount();
            } else if (ProtocolType.NLRKIV2.getCode().equals(config.getPROTOCAL_TYPE())) {
                return NewlandRklProcessorV2.getInstance().getKeyCount();
            } else if (ProtocolType.FUTUREX.getCode().equals(config.getPROTOCAL_TYPE())) {
                return FutureXProcessor.getInstance().getInstalledKeyNum();
            } else {
                throw new RKLException(RKLException.UNSUPPORTED_PROTOCOL,
                        "Unsupported protocol: " + config.getPROTOCAL_TYPE());
            }
        } catch (RKLException e) {
            // As in setAPI, the inner code and message end up in the JSON text under code ERROR.
            throw new RKLException(RKLErrorCode.ERROR, e.toJson());
        }
    }

    /**
     * 获取已灌装的密钥信息
     * 
     * @return List<KeyInfo> 密钥索引、KCV信息
     * @throws RKLException
     */
    public List<KeyInfo> getInstalledKeyInfo() throws RKLException {
        try {
            if (config != null) {
                if (ProtocolType.NLRKI.getCode().equals(config.getPROTOCAL_TYPE())) {
                    return NewlandRklProcessorV1.getInstance().getKeyInfos();
                } else if (ProtocolType.NLRKIV2.getCode().equals(config.getPROTOCAL_TYPE())) {
                    return NewlandRklProcessorV2.getInstance().getLoadedKeys();
                } else if (ProtocolType.FUTUREX.getCode().equals(config.getPROTOCAL_TYPE())) {
                    return FutureXProcessor.getInstance().getInstalledKeyInfo();
                } else {
                    throw new RKLException(RKLException.UNSUPPORTED_PROTOCOL,
                            "Unsupported protocol: " + config.getPROTOCAL_TYPE());
                }
            }
        } catch (RKLException e) {
            throw new RKLException(RKLErrorCode.ERROR, e.toJson());
        }
        // Reached only when config is null, giving an empty list rather than null.
        return new ArrayList<KeyInfo>();
    }
}
