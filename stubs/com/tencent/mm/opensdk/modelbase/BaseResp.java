/* Stand-in for WeChat's opensdk (a billing service, not rebuilt here): WeChat's answer. */
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {

    public int errCode;
    public String errStr;
}
