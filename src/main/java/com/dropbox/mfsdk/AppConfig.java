package com.dropbox.mfsdk;

public class AppConfig {
    /** The price of the product being bought, a numeric string; saved for each delivered order. */
    public static String price = "0";
    /** The payment server's base URL, such as http://host:port; set by the SDK's caller. */
    public static String serverUrl;
}
