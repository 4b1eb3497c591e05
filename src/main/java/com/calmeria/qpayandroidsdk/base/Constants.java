package com.calmeria.qpayandroidsdk.base;

public class Constants {

    //time to wait before the connection times out (in milliseconds)
    public static int socketTimeout = 60000;
    //number of times to retry a request that times out
    public static int maxNumRetries = -1;
    //gateway address for mode "dev"
    public static String devGatewayUrl = "http://192.168.30.108:8081/api/gateway/v2.0";
}
