/*
 * Read-only order data with no setters, so its fields can only be filled reflectively, as Gson's
 * fromJson does from JSON keys named like the fields; an absent key leaves its field null.
 */
package cn.galdatro.pkmbZL.bean;

/**
 * 页面传来的支付订单：支付宝用payUrl，微信用其余字段
 */
public class WXPrepayOrderBean {

    private String payUrl;
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timeStamp;
    /**
     * Gson matches the JSON key packageStr here, since package is a Java keyword and cannot be a
     * field name.
     */
    private String packageStr;
    private String sign;

    public String getPayUrl() {
        return payUrl;
    }

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getPackageStr() {
        return packageStr;
    }

    public String getSign() {
        return sign;
    }
}
