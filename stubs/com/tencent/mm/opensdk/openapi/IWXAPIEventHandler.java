/* Stand-in for WeChat's opensdk (a billing service, not rebuilt here): receives WeChat's calls. */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq baseReq);

    void onResp(BaseResp baseResp);
}
