package com.lorredor.core.util;

import static com.lorredor.core.TestSupport.setUp;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorredor.core.TestSupport;
import com.lorredor.core.entity.request.SendSsoRequest;
import com.lorredor.core.entity.response.BaseResponse;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

import sso.SsoServerStub;

/** Calls to the SSO server when there is none to call. */
class SSORequestTest {

    @Test
    void emptyServerUrlGivesAMessage() {
        SendSsoRequest req = new SendSsoRequest();
        req.setUrl("");
        req.setAccessToken("any");
        BaseResponse response = new SSORequest<SendSsoRequest>().request(req, HttpClients.createDefault());
        // The error message includes the path of the access-token call, so it shows which request
        // failed.
        assertTrue(response.getMessage().contains("base/common/access_token"));
        assertNull(response.getData());
    }

    @Test
    void unreachableServerGivesNull() throws Exception {
        SsoServerStub ssoServer = TestSupport.startSsoServer();
        // The server is stopped before setUp, so the URL handed over points to a loopback port
        // that no longer answers.
        ssoServer.stop();
        setUp(ssoServer.url(), null, 0);
        assertNull(SsoUtil.getSsoUser("any"));
        assertNull(SsoUtil.getPermissions("any", null));
        // Nothing is asserted here, so the test passes as long as logout does not throw.
        SsoUtil.logout("any");
    }
}
