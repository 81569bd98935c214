/*
 * Drives a remote key loading session between the device and a key host through a process-wide
 * singleton that chains asynchronous request and reply steps. start checks its inputs, then on a
 * TaskExecutor task sets up the host communicator and sends an initiation request. Each reply
 * callback builds and sends the next request, so control moves from initiation to key requests to
 * result verification, and back to key requests while the host asks for more. The session params
 * object carries the host token, the latest host random, the session key type and the latest
 * device random between steps. Keys load inside one atomic device transaction opened after
 * initiation and committed or rolled back at the end, while keyCount and keyInfos record what was
 * loaded.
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
import com.newland.rkl.api.NewlandAPI;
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
import com.newland.rkl.processor.nl.message.v1.InitiationV1Response;
import com.newland.rkl.processor.nl.message.v1.KeyV1Request;
import com.newland.rkl.utils.ByteUtils;

import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares status, listener, api and config with ProcessorBase; each step either passes control to
 * the next step or calls end and returns, so a failure stops the chain.
 */
public class NewlandRklProcessorV1 extends ProcessorBase {

    private static final String TAG = "NewlandRKLProcessor";

    /**
     * Host interface communicator
     */
    private INewlandHostCommunicator communicator;

    /**
     * RKL session params
     */
    private RKLParams session;

    /**
     * Key count that is already loaded.
     */
    private volatile int keyCount;

    /**
     * Keys' info.
     */
    private volatile List<KeyInfo> keyInfos;

    /**
     * Private, so the only instance is the one held by InstanceHolder.
     */
    private NewlandRklProcessorV1() {

    }

    /**
     * Holder idiom: the instance is created on the first call to getInstance, through JVM class
     * initialization, which runs once.
     */
    private static class InstanceHolder {
        private static final NewlandRklProcessorV1 instance = new NewlandRklProcessorV1();
    }

    /**
     * Returns the same object on every call, so all callers share one session state and the busy
     * check in start.
     */
    public static final NewlandRklProcessorV1 getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Fails with SSL_CONFIG_NULL when the cert is null or empty, before any communicator is
     * touched; on success the API's communicator is initialized with the base URL and that cert,
     * which resetAndInitiate needs before it sends anything.
     */
    private void initCommunicator() throws RKLException {
        String cert = ((NewlandAPI) api).getSSLCert();
        if (TextUtils.isEmpty(cert)) {
            throw new RKLException(RKLException.SSL_CONFIG_NULL, "SSL cert is empty.");
        }

        Log.d(TAG, "SSL cert: " + cert);

        communicator = ((NewlandAPI) api).getHostCommunicator();
        communicator.init(getBaseUrl(), cert);
    }

    /**
     * Resets the device's cert status first, so the certs from the coming initiation reply load
     * into a reset state; a failure here ends the run before anything is sent.
     */
    private void resetAndInitiate() {
        Log.d(TAG, "RKL resets cert status.");
        try {
            ((NewlandAPI) api).resetCertStatus();
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        InitiationRequest req = buildInitiationRequest();
        // buildInitiationRequest has already called end when it returns null, so this only
        // returns.
        if (req == null) {
            return;
        }

        communicator.initRKL(req, new NewlandCommunicatorListener() {
            @Override
            public void onReceive(NLHostResponse resp) {
                InitiationV1Response initiationResponse = (InitiationV1Response) resp;
                // The status turns CONNECTED on any initiation reply, before its STATUS field is
                // checked; a host-side rejection is reported afterwards by
                // handleInitiationResponse.
                status = RKLStatus.CONNECTED;
                listener.onStatusChanged(status, RKLErrorCode.SUCCESS, null);
                handleInitiationResponse(initiationResponse);
            }

            @Override
            public void onError(int code, String msg) {
                // Transport errors from the communicator carry their own code and message, wrapped
                // as RKLException JSON.
                end(RKLErrorCode.ERROR, RKLException.toJson(code, msg));
            }
        });
    }

    /**
     * Gathers the device cert for KRD_AUTH_ID, the serial number and the location, in that order;
     * the first failing device call ends the run and makes this return null.
     */
    private InitiationRequest buildInitiationRequest() {
        String s_cert, sn, location;
        int l_type = 0;

        try {
            s_cert = ((NewlandAPI) api).getDeviceCert(config.getKRD_AUTH_ID());
            Log.d(TAG, String.format("RKL gets device cert: %s.", s_cert));
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        try {
            sn = ((NewlandAPI) api).getDeviceSN();
            Log.d(TAG, String.format("RKL gets device SN: %s.", sn));
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        try {
            // Location is fetched only when LOCATION_TYPE equals the GPS or CELL_LOCATION name;
            // any other value, including null, leaves l_type at 0 and sends an empty location
            // without a device query.
            if (LocationType.GPS.getName().equals(config.getLOCATION_TYPE())) {
                l_type = LocationType.GPS.getCode();
                location = ((NewlandAPI) api).getLocationInfo(l_type);
            } else if (LocationType.CELL_LOCATION.getName().equals(config.getLOCATION_TYPE())) {
                l_type = LocationType.CELL_LOCATION.getCode();
                location = ((NewlandAPI) api).getLocationInfo(l_type);
            } else {
                location = "";
            }
            Log.d(TAG, String.format("RKL gets location info: %s", location));
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        InitiationRequest req = new InitiationRequest();
        req.setVER(config.getVERSION());
        req.setSN(sn);
        req.setS_CERT(s_cert);
        req.setL_TYPE(l_type);
        req.setLOCATION(location);

        return req;
    }

    /**
     * Checks STATUS, then that E_CERT and S_CERT are both non-empty, then loads them; a missing
     * cert ends with COMM_RECEIVE_ERROR, while a device failure ends with ERROR.
     */
    private void handleInitiationResponse(InitiationV1Response resp) {
        String status = resp.getSTATUS();
        if (!ResponseCode.SERVER_OK.getValue().equals(status)) {
            // A non-OK status, including null, goes through parseStatusCode to get a numeric
            // server code.
            int code = parseStatusCode(status);
            end(RKLErrorCode.ERROR, ServerException.toJson(code, resp.getMSG()));
            return;
        }

        String e_cert = resp.getE_CERT();
        if (TextUtils.isEmpty(e_cert)) {
            end(RKLErrorCode.COMM_RECEIVE_ERROR, RKLException.toJson(RKLException.E_CERT_EMPTY, "E_CERT is empty."));
            return;
        }

        String s_cert = resp.getS_CERT();
        if (TextUtils.isEmpty(s_cert)) {
            end(RKLErrorCode.COMM_RECEIVE_ERROR, RKLException.toJson(RKLException.S_CERT_EMPTY, "S_CERT is empty."));
            return;
        }

        // E_CERT goes into the KDH_ENC_ID slot, which buildKeyRequest later uses to encrypt the
        // session key; S_CERT goes into KDH_AUTH_ID, which verifies every later host signature.
        try {
            ((NewlandAPI) api).loadTrustedCert(false, config.getKDH_ENC_ID(), 1, e_cert);
            Log.d(TAG, "E_CERT is loaded successfully.");
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        try {
            ((NewlandAPI) api).loadTrustedCert(false, config.getKDH_AUTH_ID(), 0, s_cert);
            Log.d(TAG, "S_CERT loaded successfully.");
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        // The session fields hold protocol values under unrelated names: label keeps S_TOKEN, sent
        // back in every later request; value keeps KDH_RN, the host random the next signature
        // includes; length keeps SK_TYPE.
        session.setLabel(resp.getS_TOKEN());
        session.setValue(resp.getKDH_RN());
        session.setLength(resp.getSK_TYPE());

        // The atomic transaction is opened once here, before the first key batch; later batches
        // reuse it, so one commit or rollback in finishAtomic covers every key loaded across all
        // batches.
        try {
            ((NewlandAPI) api).initAtomic();
            Log.d(TAG, "RKL init atomic successfully.");
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        Log.d(TAG, "RKL starts to load keys...");
        this.status = RKLStatus.LOADING_IN_PROGRESS;
        listener.onStatusChanged(this.status, RKLErrorCode.SUCCESS, null);

        requestKeys();
    }

    /**
     * Turns the host's STATUS string into an int for ServerException; for example "07" gives 7,
     * while a non-numeric or null status makes parseInt throw and falls back to the value of
     * SERVER_ERR_99.
     */
    private int parseStatusCode(String status) {
        int code;
        try {
            code = Integer.parseInt(status);
        } catch (Exception e) {
            Log.d(TAG, "Unknown status: " + status);
            code = Integer.parseInt(ResponseCode.SERVER_ERR_99.getValue());
        }

        return code;
    }

    /**
     * Each call sends one key request; it runs once after initiation and again whenever the
     * verification reply asks for more keys.
     */
    private void requestKeys() {
        KeyV1Request req = buildKeyRequest();
        if (req == null) {
            return;
        }

        communicator.requestKey(req, new NewlandCommunicatorListener() {
            @Override
            public void onReceive(NLHostResponse resp) {
                handleKeyResponse((KeyResponse) resp);
            }

            @Override
            public void onError(int code, String msg) {
                end(RKLErrorCode.ERROR, RKLException.toJson(code, msg));
            }
        });
    }

    /**
     * A fresh 4-byte device random is sent as hex in KRD_RN and also stored as the session hash,
     * because handleKeyResponse must include that same value when it verifies the reply.
     */
    private KeyV1Request buildKeyRequest() {
        byte[] krd_rn;
        try {
            krd_rn = ((NewlandAPI) api).getRandom(4);
        } catch (RKLException e) {
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        KeyV1Request req = new KeyV1Request();
        req.setMAX_KN(config.getMAX_KEYNUM_PERTIME());
        req.setKRD_RN(ByteUtils.hexString(krd_rn));
        session.setHash(ByteUtils.hexString(krd_rn));

        // session length holds the SK_TYPE from initiation; type 0 maps to a key length of 24 and
        // type 1 to 16, and any other type ends the run with UNSUPPORTED_KEY_TYPE before a session
        // key is generated.
        int keyType = session.getLength();
        req.setSK_TYPE(keyType);

        int keyLen;
        if (keyType == 0) {
            keyLen = 24;
        } else if (keyType == 1) {
            keyLen = 16;
        } else {
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.UNSUPPORTED_KEY_TYPE
                    , String.format("Unsupported key type: %s", keyType)));
            return null;
        }

        byte[] sk;
        try {
            // The device generates a session key under SESSION_KEY_ID and returns it encrypted
            // with the cert in KDH_ENC_ID; only that encrypted form goes into SK.
            sk = ((NewlandAPI) api).generateSKEncryptedByTrustedCert(
                    config.getKDH_ENC_ID(), config.getSESSION_KEY_ID(), keyType, keyLen);
            Log.d(TAG, String.format("RKL session key is generated successfully: %s", ByteUtils.hexString(sk)));
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        req.setSK(ByteUtils.hexString(sk));
        req.setPAD(1);

        // Fields are joined without separators in a fixed order: KDH_RN "A1", MAX_KN 5, KRD_RN
        // "0011AABB", SK_TYPE 1, then SK hex and PAD 1 give "A150011AABB1" + SK + "1"; the host's
        // signature check depends on this exact order and formatting.
        String data = String.format("%s%s%s%s%s%s", session.getValue(), req.getMAX_KN(),
                req.getKRD_RN(), req.getSK_TYPE(), req.getSK(), req.getPAD());
        Log.d(TAG, String.format("RKL key request data to sign: %s", data));

        byte[] sig;
        try {
            // The text is hashed with SHA-256 using the platform default charset, and the digest,
            // not the text, is signed with the KRD_AUTH_ID key.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha256.digest(data.getBytes());

            sig = ((NewlandAPI) api).sign(config.getKRD_AUTH_ID(), digest);
            Log.d(TAG, String.format("RKL key request data is signed successfully: %s", ByteUtils.hexString(sig)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.HASH_ALGORITHM_ERROR,
                    "Failed to get SHA256 message digest instance."));
            return null;
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        req.setSIG(ByteUtils.hexString(sig));
        req.setS_TOKEN(session.getLabel());
        return req;
    }

    /**
     * Rejects a non-OK STATUS, verifies the host signature, then loads the delivered keys one by
     * one and reports the per-key results through sendVerification.
     */
    private void handleKeyResponse(KeyResponse resp) {
        String status = resp.getSTATUS();
        if (!ResponseCode.SERVER_OK.getValue().equals(status)) {
            int code = parseStatusCode(status);
            end(RKLErrorCode.ERROR, ServerException.toJson(code, resp.getMSG()));
            return;
        }

        byte[] sig = ByteUtils.hex2byte(resp.getSIG());
        Log.d(TAG, String.format("RKL key response signed data: %s", ByteUtils.hexString(sig)));

        // The new host random is stored here so that the next signed request, the verification
        // request, includes it.
        session.setValue(resp.getKDH_RN());
        // The verified text is the device random from the key request followed by STATUS, KN,
        // KDH_RN, PKG_NAME, PKG_ID and the key list string; a signature mismatch rolls back all
        // keys loaded so far before ending.
        String data = String.format("%s%s%s%s%s%s%s", session.getHash(), resp.getSTATUS(), resp.getKN(),
                resp.getKDH_RN(), resp.getPKG_NAME(), resp.getPKG_ID(),
                KeyResponse.keyListToString(resp.getKEY_LIST()));
        Log.d(TAG, String.format("RKL data to verify: %s", data));

        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha256.digest(data.getBytes());
            Log.d(TAG, "RKL key response verify, hash = " + ByteUtils.hexString(hash));

            if (!((NewlandAPI) api).verify(config.getKDH_AUTH_ID(), hash, sig)) {
                finishAtomic(false);
                end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.SIGN_DATA_VERIFY_ERROR,
                        "Failed to verify signed data."));
                return;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.HASH_ALGORITHM_ERROR,
                    "Failed to get SHA256 message digest instance."));
            return;
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        List<KeyResponse.KEY_LIST> list = resp.getKEY_LIST();
        List<VerificationRequest.RESULT> results = new ArrayList<>();
        // A null or empty key list skips loading and still sends a verification request with an
        // empty result list.
        if (list != null && list.size() > 0) {

            for (int i = 0; i < list.size(); i++) {
                // Each entry gets result 0 on success or -1 with a message on failure; the loop
                // stops at the first failure, so later keys are neither loaded nor listed, and the
                // failed entry is still reported after the rollback.
                VerificationRequest.RESULT r = new VerificationRequest().new RESULT();
                KeyResponse.KEY_LIST elem = list.get(i);
                r.setErrmsg("");
                String errmsg;

                // A key whose value is an empty string counts as a failure without calling the
                // device.
                if (elem.getValue().getBytes().length <= 0) {
                    r.setName(elem.getName());
                    r.setResult(-1);
                    errmsg = String.format("Key(%s) value length is 0.", elem.getName());
                    r.setErrmsg(errmsg);
                    results.add(r);
                    Log.d(TAG, errmsg);
                    finishAtomic(false);
                    break;
                }

                // A key is recorded in keyCount and keyInfos only after the device accepts it,
                // loaded with the session key and its type.
                try {
                    ((NewlandAPI) api).loadTR31KeyBlock(config.getSESSION_KEY_ID(), session.getLength(),
                            elem.getIndex(), elem.getType(), elem.getUsage(), elem.getValue());
                    recordKey(elem);
                    Log.d(TAG, String.format("Key(%s) is generated.", elem.getName()));

                    r.setName(elem.getName());
                    r.setResult(0);
                    results.add(r);

                } catch (RKLException e) {
                    e.printStackTrace();
                    errmsg = String.format("Failed to generate key(%s), error code(%d).", elem.getName(), e.getCode());
                    r.setErrmsg(errmsg);
                    Log.d(TAG, errmsg);
                    r.setName(elem.getName());
                    r.setResult(-1);
                    results.add(r);

                    finishAtomic(false);
                    break;
                }

            }
        }

        sendVerification(results);
    }

    /**
     * A null request means end was already called while building it.
     */
    private void sendVerification(List<VerificationRequest.RESULT> results) {
        VerificationRequest req = buildVerificationRequest(results);
        if (req == null) {
            return;
        }

        communicator.verifyResult(req, new NewlandCommunicatorListener() {
            @Override
            public void onReceive(NLHostResponse resp) {
                handleVerificationResponse((VerificationResponse) resp);
            }

            @Override
            public void onError(int code, String msg) {
                end(RKLErrorCode.ERROR, RKLException.toJson(code, msg));
            }
        });
    }

    /**
     * A second fresh device random replaces the session hash, because handleVerificationResponse
     * verifies against the random from this request, not the one from the key request.
     */
    private VerificationRequest buildVerificationRequest(List<VerificationRequest.RESULT> results) {
        byte[] krd_rn;
        try {
            krd_rn = ((NewlandAPI) api).getRandom(4);
        } catch (RKLException e) {
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }
        session.setHash(ByteUtils.hexString(krd_rn));

        VerificationRequest req = new VerificationRequest();
        req.setKRD_RN(ByteUtils.hexString(krd_rn));
        req.setRESULT(results);

        // The signed text is KDH_RN from the key reply, then the results string, then the new
        // random hex; for example "B2" + results + "1122CCDD", hashed with SHA-256 and signed with
        // KRD_AUTH_ID.
        String data = session.getValue() + VerificationRequest.keyListToString(results)
                + ByteUtils.hexString(krd_rn);
        Log.d(TAG, String.format("RKL verification request data to sign: %s", data));

        byte[] sig;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha256.digest(data.getBytes());

            sig = ((NewlandAPI) api).sign(config.getKRD_AUTH_ID(), digest);
            Log.d(TAG, String.format("RKL verification request data is signed successfully: %s", ByteUtils.hexString(sig)));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.HASH_ALGORITHM_ERROR
                    , "Failed to get SHA256 message digest instance."));
            return null;
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return null;
        }

        req.setSIG(ByteUtils.hexString(sig));
        req.setS_TOKEN(session.getLabel());
        return req;
    }

    /**
     * Only SERVER_OK and SERVER_ERR_01 replies are verified and acted on; any other status rolls
     * back the loaded keys and ends with the parsed server code.
     */
    private void handleVerificationResponse(VerificationResponse resp) {
        String status = resp.getSTATUS();
        // KDH_RN is stored before the status check, so a following key request signs the newest
        // host random.
        session.setValue(resp.getKDH_RN());

        if (status.equals(ResponseCode.SERVER_OK.getValue())
                || status.equals(ResponseCode.SERVER_ERR_01.getValue())) {

            byte[] sig = ByteUtils.hex2byte(resp.getSIG());
            // The verified text is the device random from the verification request, then STATUS,
            // then KDH_RN, hashed with SHA-256 and checked with the KDH_AUTH_ID cert.
            String data = session.getHash() + resp.getSTATUS() + resp.getKDH_RN();
            try {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] hash = sha256.digest(data.getBytes());

                if (!((NewlandAPI) api).verify(config.getKDH_AUTH_ID(), hash, sig)) {
                    finishAtomic(false);
                    end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.SIGN_DATA_VERIFY_ERROR
                            , "Failed to verify signed data."));
                    return;
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.HASH_ALGORITHM_ERROR
                        , "Failed to get SHA256 message digest instance."));
                return;
            } catch (RKLException e) {
                e.printStackTrace();
                end(RKLErrorCode.ERROR, e.toJson());
                return;
            }

            // SERVER_ERR_01 means more keys remain to be requested.
            if (status.equals(ResponseCode.SERVER_ERR_01.getValue())) {
                requestKeys();
            } else if (finishAtomic(true)) {
                end(RKLErrorCode.SUCCESS, "RKL process is finished.");
            }

        } else {
            finishAtomic(false);
            int code = parseStatusCode(status);
            end(RKLErrorCode.ERROR, ServerException.toJson(code, resp.getMSG()));
        }
    }

    /**
     * Counts the key and records its index, kcv, type and usage, not its value; keyInfos must
     * already exist, which start ensures before the chain begins.
     */
    private void recordKey(KeyResponse.KEY_LIST keyList) {
        keyCount++;
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setIndex(keyList.getIndex());
        keyInfo.setKcv(keyList.getKcv());
        keyInfo.setType(keyList.getType());
        keyInfo.setUsage(keyList.getUsage());
        keyInfos.add(keyInfo);
    }


    /**
     * true commits all loaded keys. false rolls them back and clears the counters so the getters
     * report no keys. Returns false when the device fails either.
     */
    private boolean finishAtomic(boolean isSuccess) {
        try {
            ((NewlandAPI) api).commitAtomic(isSuccess);
            if (isSuccess) {
                Log.d(TAG, "Commit atomic successfully.");
            } else {
                // Reset key information.
                keyCount = 0;
                keyInfos.clear();
                Log.d(TAG, "All of the keys that already loaded are reversed.");
            }
        } catch (RKLException e) {
            // A failed rollback is only logged: the run continues, and keyCount and keyInfos keep
            // their values. A failed commit ends the run with the device's error.
            e.printStackTrace();
            Log.d(TAG, String.format("Failed to commit atomic. %s(%d)", e.getMessage(), e.getCode()));
            if (isSuccess) {
                end(RKLErrorCode.ERROR, e.toJson());
            }
            return false;
        }
        return true;
    }

    /**
     * Synchronized so two callers cannot both pass the ENDED check; status becomes STARTED inside
     * this method, before the task is queued, so a second start is rejected as busy.
     */
    public synchronized void start(RKLConfig config, RKLListener listener) throws InvalidParameterException {
        // A null listener throws, since there would be nowhere to report any result.
        if (listener == null) {
            throw new InvalidParameterException("RKL listener is null.");
        }

        // RKL can only be started when it's in ENDED status.
        if (this.status != RKLStatus.ENDED) {
            // A busy rejection goes straight to the new listener and leaves this.listener pointing
            // at the running session's listener.
            listener.onStatusChanged(RKLStatus.ENDED, RKLErrorCode.BUSY
                    , RKLException.toJson(RKLException.BUSY, "RKL process is already started."));
            return;
        }
        // listener is stored before the api and config checks so that end can report those
        // failures.
        this.listener = listener;

        if (this.api == null) {
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.RKL_API_NULL
                    , "Please set RKL API first."));
            return;
        }

        if (config == null) {
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.CONFIG_NULL
                    , "Config is null."));
            return;
        }
        this.config = config;

        status = RKLStatus.STARTED;
        // The remaining work runs on TaskExecutor; session, keyCount and keyInfos are replaced
        // only after the communicator is set up, so a handshake failure leaves the previous run's
        // key info readable.
        TaskExecutor.execute(() -> {
            listener.onStatusChanged(status, RKLErrorCode.SUCCESS, null);

            try {
                initCommunicator();
            } catch (RKLException e) {
                e.printStackTrace();
                end(RKLErrorCode.HANDSHAKE_ERROR, e.toJson());
                return;
            }

            TaskExecutor.setEnabled(true);
            session = new RKLParams();
            keyCount = 0;
            keyInfos = new ArrayList<>();
            resetAndInitiate();
        });

    }

    /**
     * The volatile fields let other threads read values written by the worker task; keyInfos stays
     * null until a run gets past communicator setup.
     */
    public int getKeyCount() {
        return keyCount;
    }

    /**
     * Returns the list itself, not a copy, so callers see it grow while keys load and empty on
     * rollback.
     */
    public List<KeyInfo> getKeyInfos() {
        return keyInfos;
    }

}
