/*
 * Produces a location string for the device, either as cell-tower identifiers from the telephony
 * service or as longitude and latitude from a location provider; getLocationInfo picks which. One
 * lazily created instance keeps the first Context it is given. The coordinate path first tries the
 * last known fix. Failing that, it registers a listener on the main looper and blocks the calling
 * thread on a shared lock for up to ten seconds, until the listener stores coordinates and
 * notifies. Coordinates live in fields, so a call that gets no new fix reports whatever values
 * were stored before.
 */
package com.newland.rkl.processor.nl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.newland.rkl.config.LocationType;

import java.util.List;

public class LocationUtils {
    /**
     * 检查GPS权限的调用编码
     */
    public static final int LOCATION_CODE = 301;

    private static volatile LocationUtils instance;

    /**
     * 定位提供者
     */
    private String provider = null;

    /**
     * LocationManager
     */
    private LocationManager locationManager;

    /**
     * Application上下文
     */
    private Context context;

    /**
     * 对象锁
     */
    private final Object lock = new Object();

    /**
     * 经度
     */
    private double longitude;
    /**
     * 纬度
     */
    private double latitude;

    /**
     * The context is held for the lifetime of the instance and used for every system-service and
     * permission lookup.
     */
    private LocationUtils(Context value) {
        context = value;
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static LocationUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationUtils.class) {
                if (instance == null) {
                    instance = new LocationUtils(context);
                }
            }
        }
        return instance;
    }

    /**
     * 获取数字信号塔定位信息<br>
     * 读取移动国家代码、移动网络编号、位置区域编码、小区标识<br>
     *
     * @return
     */
    @SuppressLint("MissingPermission")
    private String getCellInfo() {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // 移动国家代码
        int mcc = 0;
        // 移动网络编号
        int mnc = 0;
        // 位置区域编码
        int lac = 0;
        // 小区标识
        int cid = 0;
        // 获得MCC+MNC
        String operator = "";

        // Without a SIM the operator stays empty and the defaults below apply.
        if (hasSimCard(context)) {
            operator = telephonyManager.getNetworkOperator();
        }

        // An empty or null operator falls back to MCC 460 and MNC 0.
        if (operator == null || operator.equals("")) {
            mcc = 460;
            mnc = 0;
        } else {
            // The operator string is the three-digit MCC followed by the MNC, so "46001" splits
            // into 460 and 1.
            mcc = Integer.parseInt(operator.substring(0, 3));
            mnc = Integer.parseInt(operator.substring(3));
        }
        // From Android 6.0 on, both coarse and fine permissions must be granted at run time before
        // the cell location is read; earlier releases read it directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // For CDMA the base station, network and system IDs fill the cid, lac and mnc
                // slots, so mnc is replaced.
                if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    // 电信
                    CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)telephonyManager.getCellLocation();
                    if (cdmaCellLocation != null) {
                        cid = cdmaCellLocation.getBaseStationId();
                        lac = cdmaCellLocation.getNetworkId();
                        mnc = cdmaCellLocation.getSystemId();
                    }
                } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    // 移动/联通
                    assert telephonyManager != null;
                    GsmCellLocation gsmCellLocation = (GsmCellLocation)telephonyManager.getCellLocation();


                    if (gsmCellLocation != null) {
                        cid = gsmCellLocation.getCid();
                        lac = gsmCellLocation.getLac();
                    }

                } else {
                    Log.d("LocationUtils", "Unknown phone type.");
                }
            } else {
                // Without permission, lac and cid stay 0 but the MCC and MNC are still returned.
                Log.d("LocationUtils", "Location permission required.");
            }
        } else {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                // 电信
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)telephonyManager.getCellLocation();
                if (cdmaCellLocation != null) {
                    cid = cdmaCellLocation.getBaseStationId();
                    lac = cdmaCellLocation.getNetworkId();
                    mnc = cdmaCellLocation.getSystemId();
                }
            } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                // 移动/联通
                assert telephonyManager != null;
                GsmCellLocation gsmCellLocation = (GsmCellLocation)telephonyManager.getCellLocation();


                if (gsmCellLocation != null) {
                    cid = gsmCellLocation.getCid();
                    lac = gsmCellLocation.getLac();
                }

            } else {
                Log.d("LocationUtils", "Unknown phone type.");
            }
        }

        // Joins the four values with commas; for example, the no-SIM, no-permission case gives
        // "460,0,0,0".
        return String.format("%d,%d,%d,%d", mcc, mnc, lac, cid);
    }

    /**
     * 位置监听
     */
    public LocationListener locationListener = new LocationListener() {

        /**
         * 位置信息变化时触发
         */
        public void onLocationChanged(Location location) {
            //更新当前的经度、纬度
            if (location != null) {
                // Runs on the main looper; each non-null fix overwrites both fields and then wakes
                // the thread waiting in fetchLocation.
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                //获取到经纬度后释放阻塞
                synchronized (lock) {
                    // notify wakes at most one waiter, and a notify sent before anyone waits is
                    // not remembered.
                    lock.notify();
                }
            }


        }

        /**
         * GPS状态发生变化时触发
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        /**
         * GPS状态为可用状态时触发
         */
        public void onProviderEnabled(String provider) {
        }

        /**
         * GPS状态为不可用状态时触发
         */
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * 获取经纬度信息
     */
    private String getGpsLocation() {
        // Kept in a field because fetchLocation uses it and removeUpdates is called on it
        // afterwards.
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        // Only enabled providers are listed; network is preferred over GPS when both are on.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //如果是网络定位
            provider = LocationManager.NETWORK_PROVIDER;
            Log.d("LocationUtils", "Location provider: Network");

        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //如果是GPS定位
            provider = LocationManager.GPS_PROVIDER;
            Log.d("LocationUtils", "Location provider: GPS");
        } else {
            Log.d("LocationUtils", "No available location provider.");
            // With no enabled provider the result is an empty string and no listener is
            // registered.
            return "";
        }

        String gpsLocation = "";
        // On 6.0 and later both location permissions must be granted; otherwise an empty string is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //6.0才用
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fetchLocation(provider);
            } else {
                Log.d("LocationUtils", "GPS permission required.");
                return "";
            }
        } else {
            fetchLocation(provider); //不需要获取权限
        }

        // Formats to five decimals, longitude first: 121.5 and 31.2 become "121.50000,31.20000",
        // and with no fix ever received the result is "0.00000,0.00000".
        gpsLocation = String.format("%.5f,%.5f", longitude, latitude);
        //取消监听
        locationManager.removeUpdates(locationListener);
        return gpsLocation;
    }

    /**
     * 定位
     */
    @SuppressLint("MissingPermission")
    private void fetchLocation(String flag) {
        //读取最近一次的位置
        Location location = locationManager.getLastKnownLocation(flag);
        //更新当前的经度、纬度
        if (location != null) {
            // A cached fix is used as is, however old, and no listener is registered.
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        } else {
            Log.d("LocationUtils", "Location is null, requestLocationUpdates");
            //可用的位置提供器
            List<String> providers = locationManager.getProviders(true);
            // Unlike getGpsLocation, this registers for every enabled provider, network and GPS
            // alike, with zero minimum time and distance so any new fix is reported.
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                //如果是网络定位
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L,
                        0.0F, locationListener, Looper.getMainLooper());
                Log.d("LocationUtils", "requestLocationUpdates: Network");

            }
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                //如果是GPS定位
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L,
                        0.0F, locationListener, Looper.getMainLooper());
                Log.d("LocationUtils", "requestLocationUpdates: GPS");
            }
            //等待locationListener.onLocationChanged回调
            synchronized (lock) {
                try {
                    // Waits at most 10,000 ms; on timeout the method returns with the old
                    // coordinates. Because callbacks run on the main looper, calling this from the
                    // main thread leaves the listener unable to run until the wait ends.
                    lock.wait(10000);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the method then continues with the stored
                    // values.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取位置信息<br>
     *
     * @param type 地理位置类型
     * @return
     */
    public String getLocationInfo(LocationType type) {
        // Stays empty for GPS failures and for any type other than the two handled; a null type
        // also lands in the else branch.
        String locationInfo = "";
        if (type == LocationType.CELL_LOCATION) {
            locationInfo = getCellInfo();
        } else if (type == LocationType.GPS) {
            locationInfo = getGpsLocation();
        } else {
            Log.d("LocationUtils", String.format("Unsupported location type: %s", type));
        }
        Log.d("LocationUtils", String.format("Location: %s", locationInfo));
        return locationInfo;
    }

    /**
     * 检查是否存在SIM卡
     *
     * @param context
     * @return
     */
    public boolean hasSimCard(Context context) {
        // Only ABSENT and UNKNOWN count as no SIM; every other state, such as a locked or
        // not-ready card, is reported as present.
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        boolean result = true;
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                //设备SIM卡不可用
                result = false;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        Log.d("LocationUtils", (result ? "SIM card" : "no SIM card"));
        return result;
    }
}
