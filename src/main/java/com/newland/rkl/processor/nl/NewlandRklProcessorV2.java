/*
 * Runs one remote key loading session against a host in three signed exchanges: initiation, one or
 * more key batches, and a verification per batch. Each step starts in the callback of the step
 * before it, and every failure path ends in end(), which reports ENDED to the listener and
 * releases ECDHE. The session object carries the host token, the latest host and device randoms,
 * the curve type and the derive algorithm from step to step. Keys go into a device-side atomic
 * transaction that is committed only after the host accepts the final verification, and is
 * otherwise rolled back.
 */
package com.newland.rkl.processor.nl;

import android.text.TextUtils;
import android.util.Log;

import com.newland.rkl.KeyInfo;
import com.newland.rkl.RKLErrorCode;
import com.newland.rkl.RKLListener;
import com.newland.rkl.RKLParams;
import com.newland.rkl.RKLStatus;
import com.newland.rkl.TaskExecutor;
import com.newland.rkl.api.ECDHESessionKey;
import com.newland.rkl.api.NewlandAPIV2;
import com.newland.rkl.communicator.nl.INewlandHostCommunicator;
import com.newland.rkl.communicator.nl.NewlandCommunicatorListener;
import com.newland.rkl.config.LocationType;
import com.newland.rkl.config.RKLConfig;
import com.newland.rkl.exception.RKLException;
import com.newland.rkl.exception.ServerException;
import com.newland.rkl.processor.ProcessorBase;
import com.newland.rkl.processor.nl.message.InitiationRequest;
import com.newland.rkl.processor.nl.message.KeyResponse;
import com.newland.rkl.processor.nl.message.NLHostResponse;
import com.newland.rkl.processor.nl.message.ResponseCode;
import com.newland.rkl.processor.nl.message.VerificationRequest;
import com.newland.rkl.processor.nl.message.VerificationResponse;
import com.newland.rkl.processor.nl.message.v2.InitiationV2Response;
import com.newland.rkl.processor.nl.message.v2.KeyV2Request;
import com.newland.rkl.processor.nl.message.v2.KeyV2Response;
import com.newland.rkl.utils.ByteUtils;

import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance whose status field decides whether start may begin a new run; a run stays
 * active until end() sets ENDED.
 */
public class NewlandRklProcessorV2 extends ProcessorBase {

    private static final String TAG = "NewlandRKLProcessorV2";
    /**
     * Reused slots of RKLParams: label holds S_TOKEN, value the latest host random (KDH_RN), data
     * the curve type, length the derive algorithm code (0 or 1), and hash the latest device random
     * sent as KRD_RN.
     */
    private RKLParams session;
    private INewlandHostCommunicator hostCommunicator;

    /**
     * Volatile so getKeyCount and getLoadedKeys, called from outside the run, see the values
     * written by the run's callbacks.
     */
    private volatile int keyCount;
    private volatile List<KeyInfo> loadedKeys;

    private NewlandRklProcessorV2() {
    }

    /**
     * The holder class creates the instance once, the first time this method loads it.
     */
    public static final NewlandRklProcessorV2 getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final NewlandRklProcessorV2 INSTANCE = new NewlandRklProcessorV2();
    }

    /**
     * Must run before any host call: start calls it before startInitiation. An empty cert throws
     * SSL_CONFIG_NULL, which start reports as HANDSHAKE_ERROR.
     */
    private void initCommunicator() throws RKLException {
        String serverCert = ((NewlandAPIV2) api).getSSLCert();
        if (TextUtils.isEmpty(serverCert)) {
            throw new RKLException(RKLException.SSL_CONFIG_NULL, "SSL cert is empty.");
        }
        Log.d(TAG, "SSL cert: " + serverCert);
        hostCommunicator = ((NewlandAPIV2) api).getHostCommunicator();
        hostCommunicator.init(getBaseUrl(), serverCert);
    }

    /**
     * The cert status is reset before the device cert is read, and a failure here ends the run
     * before any host traffic.
     */
    private void startInitiation() {
        Log.d(TAG, "RKL resets cert status.");
        try {
            ((NewlandAPIV2) api).resetCertStatus();
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        InitiationRequest request = buildInitiationRequest();
        // A null request means buildInitiationRequest has already called end(), so nothing more is
        // reported here.
        if (request == null) {
            return;
        }

        hostCommunicator.initRKL(request, new NewlandCommunicatorListener() {
            @Override
            public void onReceive(NLHostResponse response) {
                InitiationV2Response initiationResponse = (InitiationV2Response) response;
                // CONNECTED is reported before the host's STATUS is checked, so a rejected
                // initiation reports CONNECTED and then ENDED.
                status = RKLStatus.CONNECTED;
                listener.onStatusChanged(status, RKLErrorCode.SUCCESS, null);
                handleInitiationResponse(initiationResponse);
            }

            @Override
            public void onError(int code, String message) {
                end(RKLErrorCode.ERROR, RKLException.toJson(code, message));
            }
        });
    }

    /**
     * Collects the device cert for KRD_AUTH_ID, the serial number and optional location; each
     * failing device call ends the run and returns null.
     */
    private InitiationRequest buildInitiationRequest() {
        String cert;
        try {
            cert = ((NewlandAPIV2) api).getDeviceCert(config.getKRD_AUTH_ID());
            Log.d(TAG, String.format("RKL gets device cert: %s.", cert));
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        String sn;
        try {
            sn = ((NewlandAPIV2) api).getDeviceSN();
            Log.d(TAG, String.format("RKL gets device SN: %s.", sn));
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        // When LOCATION_TYPE matches neither the GPS name nor the cell name, including when it is
        // null, type stays 0 and no location is read.
        String location = "";
        int type = 0;
        try {
            if (LocationType.GPS.getName().equals(config.getLOCATION_TYPE())) {
                type = LocationType.GPS.getCode();
                location = ((NewlandAPIV2) api).getLocationInfo(type);
            } else if (LocationType.CELL_LOCATION.getName().equals(config.getLOCATION_TYPE())) {
                type = LocationType.CELL_LOCATION.getCode();
                location = ((NewlandAPIV2) api).getLocationInfo(type);
            }
            Log.d(TAG, String.format("RKL gets location info: %s", location));
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        final InitiationRequest request = new InitiationRequest();
        request.setVER(config.getVERSION());
        request.setSN(sn);
        request.setS_CERT(cert);
        request.setL_TYPE(type);
        request.setLOCATION(location);

        return request;
    }

    /**
     * Checks the host reply, trusts its cert, stores the session values, opens the atomic
     * transaction and moves on to the first key request.
     */
    private void handleInitiationResponse(InitiationV2Response response) {
        String statusCode = response.getSTATUS();
        if (!ResponseCode.SERVER_OK.getValue().equals(statusCode)) {
            end(RKLErrorCode.ERROR,
                    ServerException.toJson(parseStatusCode(statusCode), response.getMSG()));
            return;
        }

        String serverCert = response.getS_CERT();
        if (TextUtils.isEmpty(serverCert)) {
            end(RKLErrorCode.COMM_RECEIVE_ERROR, RKLException.toJson(RKLException.S_CERT_EMPTY, "S_CERT is empty."));
            return;
        }

        // The server cert goes in under KDH_AUTH_ID, the same ID that later verifies the
        // signatures on key and verification responses.
        try {
            ((NewlandAPIV2) api).loadTrustedCert(false, config.getKDH_AUTH_ID(), 0, serverCert);
            Log.d(TAG, "S_CERT loaded successfully.");
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        // S_TOKEN is echoed in every later request, and KDH_RN is the host random that the first
        // key request signs.
        session.setLabel(response.getS_TOKEN());
        session.setValue(response.getKDH_RN());
        session.setData(response.getCURVE_TYPE());
        // the derive algorithm is kept as session key type: "T3" -> 0, "A3" -> 1
        if ("T3".equals(response.getDH_DERIVE_KEY_ALG())) {
            session.setLength(0);
        } else if ("A3".equals(response.getDH_DERIVE_KEY_ALG())) {
            session.setLength(1);
        } else {
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.SESSION_KEY_TYPE_ERROR,
                    "Unsupported session key type: " + response.getDH_DERIVE_KEY_ALG()));
            return;
        }

        // initAtomic opens the transaction that finishAtomic later commits or rolls back;
        // initECDHE comes before generateECHDEKeyPair is called in buildKeyRequest.
        try {
            ((NewlandAPIV2) api).initAtomic();
            Log.d(TAG, "RKL init atomic successfully.");
            ((NewlandAPIV2) api).initECDHE();
            Log.d(TAG, "RKL init ECDHE successfully.");
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        Log.d(TAG, "RKL starts to load keys...");
        // LOADING_IN_PROGRESS is reported only after every setup step above has succeeded.
        status = RKLStatus.LOADING_IN_PROGRESS;
        listener.onStatusChanged(status, RKLErrorCode.SUCCESS, null);
        requestKeys();
    }

    /**
     * A status that is not a number, including null, maps to the numeric value of SERVER_ERR_99;
     * for example "12" gives 12 and "AB" gives the SERVER_ERR_99 code.
     */
    private int parseStatusCode(String statusCode) {
        int code;
        try {
            code = Integer.parseInt(statusCode);
        } catch (Exception e) {
            Log.d(TAG, "Unknown status: " + statusCode);
            code = Integer.parseInt(ResponseCode.SERVER_ERR_99.getValue());
        }
        return code;
    }

    /**
     * Called once after initiation and again for each SERVER_ERR_01 verification reply; each call
     * builds a fresh random, key pair and signature.
     */
    private void requestKeys() {
        KeyV2Request request = buildKeyRequest();
        if (request == null) {
            return;
        }

        hostCommunicator.requestKey(request, new NewlandCommunicatorListener() {
            @Override
            public void onReceive(NLHostResponse response) {
                handleKeyResponse((KeyV2Response) response);
            }

            @Override
            public void onError(int code, String message) {
                end(RKLErrorCode.ERROR, RKLException.toJson(code, message));
            }
        });
    }

    /**
     * Builds a signed key request, or ends the run and returns null when any device call fails.
     */
    private KeyV2Request buildKeyRequest() {
        byte[] random;
        try {
            // Four random bytes from the device, converted to text with ByteUtils.hexString below.
            random = ((NewlandAPIV2) api).getRandom(4);
        } catch (RKLException e) {
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        final KeyV2Request request = new KeyV2Request();
        request.setMAX_KN(config.getMAX_KEYNUM_PERTIME());

        String randomStr = ByteUtils.hexString(random);
        // This random is kept in the session because the key response signature (handleKeyResponse)
        // and the session key input (generateSessionKey) must use the value the host got as KRD_RN.
        session.setHash(randomStr);
        request.setKRD_RN(randomStr);
        // The curve type is echoed back as the host sent it at initiation.
        request.setCURVE_TYPE(session.getData());

        // Maps the stored code back to the algorithm name, the inverse of the mapping in
        // handleInitiationResponse.
        if (session.getLength() == 0) {
            request.setDH_DERIVE_KEY_ALG("T3");
        } else if (1 == session.getLength()) {
            request.setDH_DERIVE_KEY_ALG("A3");
        } else {
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.SESSION_KEY_TYPE_ERROR,
                    "Unsupported session key type: " + session.getLength()));
            return null;
        }

        try {
            // The curve type is parsed as a decimal integer, and a new key pair, with its own
            // public key, is made for every batch.
            byte[] publicKey = ((NewlandAPIV2) api).generateECHDEKeyPair(Integer.parseInt(session.getData()));
            request.setDH_KRD_PUB_KEY(ByteUtils.hexString(publicKey));
            Log.d(TAG, String.format("ECHDE key pair is generated successfully, public key: %s",
                    request.getDH_KRD_PUB_KEY()));
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        // Fields are joined with no separators; e.g. host random "A1", MAX_KN 5, KRD_RN "0102",
        // curve "1", public key "04AB" and "T3" give "A150102104ABT3".
        final String dataToSign = String.format("%s%s%s%s%s%s",
                session.getValue(), request.getMAX_KN(), request.getKRD_RN(), request.getCURVE_TYPE(),
                request.getDH_KRD_PUB_KEY(), request.getDH_DERIVE_KEY_ALG());
        Log.d(TAG, String.format("RKL key request data to sign: %s", dataToSign));

        byte[] hash;
        byte[] signature;
        try {
            // The SHA-256 digest of the joined string is what gets signed with the device key
            // under KRD_AUTH_ID.
            hash = MessageDigest.getInstance("SHA-256").digest(dataToSign.getBytes());
            signature = ((NewlandAPIV2) api).sign(config.getKRD_AUTH_ID(), hash);
            Log.d(TAG, String.format("RKL key request data is signed successfully: %s",
                    ByteUtils.hexString(signature)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR,
                    RKLException.toJson(RKLException.HASH_ALGORITHM_ERROR,
                            "Failed to get SHA256 message digest instance."));
            return null;
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        request.setSIG(ByteUtils.hexString(signature));
        request.setS_TOKEN(session.getLabel());

        return request;
    }

    /**
     * Verifies the key batch, derives the session key, loads each key block and reports per-key
     * results to the host.
     */
    private void handleKeyResponse(KeyV2Response response) {
        String status = response.getSTATUS();
        if (!ResponseCode.SERVER_OK.getValue().equals(status)) {
            end(RKLErrorCode.ERROR,
                    ServerException.toJson(parseStatusCode(status), response.getMSG()));
            return;
        }

        // The host signature arrives as hex and is turned back into bytes for verify.
        byte[] signature = ByteUtils.hex2byte(response.getSIG());
        Log.d(TAG, String.format("RKL key response signed data: %s", ByteUtils.hexString(signature)));

        // The new host random is stored before verification because generateSessionKey and
        // buildVerificationRequest both read it from the session.
        session.setValue(response.getKDH_RN());
        // The device random from the key request comes first, then the response fields in this
        // fixed order, with no separators, matching what the host signed.
        final String dataToVerify = String.format("%s%s%s%s%s%s%s%s%s%s",
                session.getHash(), response.getSTATUS(), response.getKN(),
                response.getKDH_RN(), response.getPKG_NAME(), response.getPKG_ID(),
                KeyResponse.keyListToString(response.getKEY_LIST()), response.getDH_KDH_PUB_KEY(),
                response.getDH_SHARED_INFO(), response.getSK_KCV());
        Log.d(TAG, String.format("RKL data to verify: %s", dataToVerify));

        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(dataToVerify.getBytes());
            Log.d(TAG, "RKL key response verify, hash = " + ByteUtils.hexString(hash));
            // A failed check rolls back every key loaded since initAtomic, including earlier
            // batches, before ending.
            if (!((NewlandAPIV2) api).verify(config.getKDH_AUTH_ID(), hash, signature)) {
                finishAtomic(false);
                end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.SIGN_DATA_VERIFY_ERROR,
                        "Failed to verify signed data."));
                return;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR,
                    RKLException.toJson(RKLException.HASH_ALGORITHM_ERROR,
                            "Failed to get SHA256 message digest instance."));
            return;
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        try {
            // The session key must exist first, because each key block below is loaded under the
            // same SESSION_KEY_ID.
            generateSessionKey(response);
        } catch (RKLException e) {
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        final List<KeyResponse.KEY_LIST> keyList = response.getKEY_LIST();
        final List<VerificationRequest.RESULT> verificationResult = new ArrayList<>();
        // A null or empty key list loads nothing, and an empty result list is still sent for
        // verification.
        if (keyList != null && keyList.size() > 0) {
            for (int j = 0; j < keyList.size(); j++) {
                String errorMessage;
                int error;
                // RESULT is an inner class, so it is created through a VerificationRequest
                // instance.
                VerificationRequest.RESULT result = new VerificationRequest().new RESULT();
                KeyResponse.KEY_LIST key = keyList.get(j);

                result.setErrmsg("");
                // An empty key value records result -1 and rolls back all loaded keys. The break
                // skips the add after the load, so this entry is added only once. The partial
                // results are still sent to the host.
                if (key.getValue().getBytes().length <= 0) {
                    result.setName(key.getName());
                    result.setResult(-1);
                    errorMessage = String.format("Key(%s) value length is 0.", key.getName());
                    result.setErrmsg(errorMessage);
                    verificationResult.add(result);
                    Log.d(TAG, errorMessage);
                    finishAtomic(false);
                    break;
                }

                // Each block is unwrapped with the session key, using the derive algorithm code
                // stored in session length.
                try {
                    ((NewlandAPIV2) api).loadTR31KeyBlock(config.getSESSION_KEY_ID(), session.getLength(),
                            key.getIndex(), key.getType(), key.getUsage(), key.getValue());
                    recordKey(key);
                    error = 0;
                    Log.d(TAG, String.format("Key(%s) is generated.", key.getName()));
                } catch (RKLException e) {
                    e.printStackTrace();
                    error = -1;
                    errorMessage = String.format("Failed to generate key(%s), error code(%d).",
                            key.getName(), e.getCode());
                    result.setErrmsg(errorMessage);
                    Log.d(TAG, errorMessage);
                }

                // Loaded keys get result 0 with an empty message; failed keys get -1 with the
                // device error code in the message.
                result.setName(key.getName());
                result.setResult(error);
                verificationResult.add(result);

                // The first failure rolls back this batch and all earlier batches, then stops the
                // loop; later keys get no result entry.
                if (error == -1) {
                    finishAtomic(false);
                    break;
                }
            }
        }

        // Results are sent even after a rollback, so the host learns which key failed.
        sendVerification(verificationResult);
    }

    /**
     * Builds the ECDHE session key descriptor and asks the device to derive it from the host
     * public key.
     */
    private void generateSessionKey(KeyV2Response response) throws RKLException {
        final ECDHESessionKey sessionKey = new ECDHESessionKey();
        sessionKey.setSKID((byte) config.getSESSION_KEY_ID());

        int type = session.getLength();
        int length;
        // The derive algorithm code picks the length: code 0 ("T3") gives 24 and code 1 ("A3")
        // gives 32.
        if (type == 0) {
            length = 24;
        } else if (type == 1) {
            length = 32;
        } else {
            throw new RKLException(RKLErrorCode.ERROR,
                    RKLException.toJson(RKLException.UNSUPPORTED_KEY_TYPE, String.format("Unsupported key type: %s", type)));
        }

        sessionKey.setSKType(type);
        sessionKey.setSKLen(length);
        // The expected KCV comes from the host's SK_KCV hex.
        sessionKey.setKCV(ByteUtils.hex2byte(response.getSK_KCV()));

        // Device random then host random; e.g. hash "0A0B0C0D" and value "11223344" give
        // "0A0B0C0D11223344".
        final String dataToGenerate = String.format("%s%s", session.getHash(), session.getValue());

        // sharedInfo stays null when DH_SHARED_INFO is null or empty; the host public key then has
        // its first two hex characters dropped before conversion, so "0A1B2C" becomes bytes 1B 2C.
        byte[] sharedInfo = null;
        if (!TextUtils.isEmpty(response.getDH_SHARED_INFO())) {
            sharedInfo = ByteUtils.hex2byte(response.getDH_SHARED_INFO());
        }

        ((NewlandAPIV2) api).generateECHDESessionKey(sessionKey, dataToGenerate.getBytes(),
                sharedInfo, ByteUtils.hex2byte(response.getDH_KDH_PUB_KEY().substring(2)));
    }

    /**
     * Sends the per-key results, and the host reply continues in handleVerificationResponse.
     */
    private void sendVerification(final List<VerificationRequest.RESULT> results) {
        VerificationRequest request = buildVerificationRequest(results);
        if (request == null) {
            return;
        }

        hostCommunicator.verifyResult(request, new NewlandCommunicatorListener() {
            @Override
            public void onReceive(NLHostResponse response) {
                handleVerificationResponse((VerificationResponse) response);
            }

            @Override
            public void onError(int code, String message) {
                end(RKLErrorCode.ERROR, RKLException.toJson(code, message));
            }
        });
    }

    /**
     * Builds the signed result report, or ends the run and returns null when a device call fails.
     */
    private VerificationRequest buildVerificationRequest(List<VerificationRequest.RESULT> results) {
        byte[] random;
        try {
            random = ((NewlandAPIV2) api).getRandom(4);
        } catch (RKLException e) {
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        String randomStr = ByteUtils.hexString(random);
        // This overwrites the key-request random, which generateSessionKey has already used; the
        // verification reply is checked against this new value.
        session.setHash(randomStr);

        final VerificationRequest request = new VerificationRequest();
        request.setKRD_RN(randomStr);
        request.setRESULT(results);

        // Host random from the key response, then the results string, then the new device random,
        // with no separators.
        final String dataToSign = session.getValue() + VerificationRequest.keyListToString(results) +
                                  randomStr;
        Log.d(TAG, String.format("RKL verification request data to sign: %s", dataToSign));

        byte[] hash;
        byte[] signature;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(dataToSign.getBytes());
            signature = ((NewlandAPIV2) api).sign(config.getKRD_AUTH_ID(), hash);
            Log.d(TAG, String.format("RKL verification request data is signed successfully: %s",
                    ByteUtils.hexString(signature)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR,
                    RKLException.toJson(RKLException.HASH_ALGORITHM_ERROR,
                            "Failed to get SHA256 message digest instance."));
            return null;
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        request.setSIG(ByteUtils.hexString(signature));
        request.setS_TOKEN(session.getLabel());

        return request;
    }

    /**
     * Decides whether to fetch another batch, commit everything or roll back, after checking the
     * host's signature.
     */
    private void handleVerificationResponse(VerificationResponse response) {
        String code = response.getSTATUS();
        // The new host random is stored even for a failing status. On SERVER_ERR_01 the next key
        // request signs it in buildKeyRequest.
        session.setValue(response.getKDH_RN());

        // Any status other than SERVER_OK and SERVER_ERR_01 rolls back all loaded keys and ends
        // with the host's code.
        if (!code.equals(ResponseCode.SERVER_OK.getValue()) && !code.equals(ResponseCode.SERVER_ERR_01.getValue())) {
            finishAtomic(false);
            end(RKLErrorCode.ERROR,
                    ServerException.toJson(parseStatusCode(code), response.getMSG()));
            return;
        }

        byte[] signature = ByteUtils.hex2byte(response.getSIG());
        // The signed data is the verification random, then the status, then the new host random.
        String dataToVerify = session.getHash() + response.getSTATUS() + response.getKDH_RN();

        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(dataToVerify.getBytes());
            if (!((NewlandAPIV2) api).verify(config.getKDH_AUTH_ID(), hash, signature)) {
                finishAtomic(false);
                end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.SIGN_DATA_VERIFY_ERROR,
                        "Failed to verify signed data."));
                return;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.d(TAG, "Failed to get SHA256 message digest instance.");
            end(RKLErrorCode.ERROR,
                    RKLException.toJson(RKLException.HASH_ALGORITHM_ERROR,
                            "Failed to get SHA256 message digest instance."));
            return;
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        if (code.equals(ResponseCode.SERVER_ERR_01.getValue())) {
            // the host has more keys to deliver, request the next batch
            requestKeys();
        } else if (finishAtomic(true)) {
            // A false from finishAtomic(true) means it has already ended the run with the device
            // error, so success is reported only after a good commit.
            end(RKLErrorCode.SUCCESS, "RKL process is finished.");
        }
    }

    /**
     * Counts and lists each key that loaded, while the transaction is still open; a rollback later
     * clears both.
     */
    private void recordKey(KeyResponse.KEY_LIST key) {
        ++keyCount;

        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setIndex(key.getIndex());
        keyInfo.setKcv(key.getKcv());
        keyInfo.setType(key.getType());
        keyInfo.setUsage(key.getUsage());

        loadedKeys.add(keyInfo);
    }

    /**
     * Commits or rolls back every key loaded since initAtomic. A rollback also resets keyCount and
     * loadedKeys. A failed rollback is only logged, and the caller carries on. A failed commit ends
     * the run with the device's error and returns false.
     */
    private boolean finishAtomic(boolean commit) {
        // commit true keeps the loaded keys; commit false rolls them back on the device.
        try {
            ((NewlandAPIV2) api).commitAtomic(commit);
            if (commit) {
                Log.d(TAG, "Commit atomic successfully.");
            } else {
                // The counters are reset only after the device confirms the rollback, so they
                // match what is really loaded.
                keyCount = 0;
                loadedKeys.clear();
                Log.d(TAG, "All of the keys that already loaded are reversed.");
            }
        } catch (RKLException e) {
            e.printStackTrace();
            Log.d(TAG, String.format("Failed to commit atomic. %s(%d)", e.getMessage(), e.getCode()));
            // A failed rollback does not end the run, because the callers that roll back go on to
            // end or report on their own.
            if (commit) {
                end(RKLErrorCode.ERROR, e.toJson());
            }
            return false;
        }
        return true;
    }

    /**
     * Synchronized so the status check and the switch to STARTED happen as one step for concurrent
     * callers.
     */
    public synchronized void start(RKLConfig rklConfig, RKLListener rklListener)
            throws InvalidParameterException {
        if (rklListener == null) {
            throw new InvalidParameterException("RKL listener is null.");
        }

        // A busy call goes straight to the caller's listener and does not touch the running
        // session's listener or status.
        if (status != RKLStatus.ENDED) {
            rklListener.onStatusChanged(RKLStatus.ENDED, RKLErrorCode.BUSY,
                    RKLException.toJson(RKLException.BUSY, "RKL process is already started."));
            return;
        }
        // The listener is set before any end() call below, since end() reports through it.
        this.listener = rklListener;

        // With no api, end() skips the ECDHE release step.
        if (api == null) {
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.RKL_API_NULL, "Please set RKL API first."));
            return;
        }

        if (rklConfig == null) {
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.CONFIG_NULL, "Config is null."));
            return;
        }
        this.config = rklConfig;

        // STARTED is set before the task is queued, so a second start arriving before the task
        // runs is refused as busy.
        status = RKLStatus.STARTED;
        // The rest of the run starts on the TaskExecutor; host replies continue it through
        // communicator callbacks.
        TaskExecutor.execute(() -> {
            rklListener.onStatusChanged(status, RKLErrorCode.SUCCESS, null);

            try {
                initCommunicator();
            } catch (RKLException e) {
                e.printStackTrace();
                end(RKLErrorCode.HANDSHAKE_ERROR, e.toJson());
                return;
            }

            TaskExecutor.setEnabled(true);
            // Fresh session, count and list for each run, so values from an earlier run are not
            // carried over.
            session = new RKLParams();
            keyCount = 0;
            loadedKeys = new ArrayList<>();
            startInitiation();
        });
    }

    /**
     * Keys loaded in the current or last run; reset to 0 by a rollback or a new start.
     */
    public int getKeyCount() {
        return keyCount;
    }

    /**
     * Returns the live list, which a rollback clears in place and the next start replaces.
     */
    public List<KeyInfo> getLoadedKeys() {
        return loadedKeys;
    }

    /**
     * Ends the run: ENDED is set before the listener is told, so the listener sees ENDED as the
     * current status; then the executor is disabled and ECDHE is released, and a failed release is
     * only logged.
     */
    @Override
    protected void end(int errorCode, final String message) {
        status = RKLStatus.ENDED;
        listener.onStatusChanged(status, errorCode, message);
        TaskExecutor.setEnabled(false);
        if (api != null) {
            try {
                ((NewlandAPIV2) api).releaseECDHE();
            } catch (RKLException e) {
                e.printStackTrace();
                Log.d(TAG, String.format("Failed to release ECDHE. %s(%d)", e.getMessage(), e.getCode()));
            }
        }
    }
}
