/*
 * Builds a Spring web application context from TransactionAutoConfiguration,
 * HandlerInterceptorConfiguration and XidController, with spring.cloud.txc.txcAppName and
 * txcServerGroup in its environment, and starts a DispatcherServlet on it. It first checks that
 * the TxcTransactionScaner bean took its server group from that property. Inside a runATMT
 * callback, a RestTemplate carrying RestTemplateInterceptor calls a XidRecordingServer, and the
 * header the server recorded must equal the transaction's xid. A mock request with that xid in
 * TXC_XID is then dispatched to /xid. Its body must be the same xid, and the thread must have no
 * xid bound afterwards.
 */
package com.taobao.txc.client.springcloud;

import com.taobao.txc.client.StandInCoordinator;
import com.taobao.txc.client.aop.TxcTransactionScaner;
import com.taobao.txc.client.springcloud.rest.RestTemplateInterceptor;
import com.taobao.txc.client.springcloud.web.HandlerInterceptorConfiguration;
import com.taobao.txc.client.template.TxcCallback;
import com.taobao.txc.client.template.TxcTransactionTemplate;
import com.taobao.txc.common.TxcContext;

import java.util.Collections;

import org.junit.Test;
import org.springframework.boot.test.EnvironmentTestUtils;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The 007 configurations in a Spring web application: the scanner comes from spring.cloud.txc.*;
 * in a global transaction of the stand-in, a RestTemplate call carries the xid; a request carrying
 * it runs in that xid through TxcHandlerInterceptor, and the context is cleared after.
 */
public class TransactionAutoConfigurationTest {

    @EnableWebMvc
    @RestController
    public static class XidController {
        @RequestMapping("/xid")
        public String xid() {
            // String.valueOf turns a missing xid into the text null, so an unbound context shows
            // up as a wrong body, not an empty one.
            return String.valueOf(TxcContext.getCurrentXid());
        }
    }

    @Test
    public void xidGoesOutOnRestTemplateAndComesBackIn() throws Throwable {
        StandInCoordinator.get();
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        // The properties are added before the context is refreshed, so the scanner bean is built
        // from them.
        EnvironmentTestUtils.addEnvironment(context, "spring.cloud.txc.txcAppName=" + StandInCoordinator.APP_NAME,
                "spring.cloud.txc.txcServerGroup=" + StandInCoordinator.VGROUP);
        context.register(TransactionAutoConfiguration.class, HandlerInterceptorConfiguration.class, XidController.class);
        DispatcherServlet servlet = new DispatcherServlet(context);
        // init refreshes the not-yet-active context, and that refresh creates the beans checked
        // next.
        servlet.init(new MockServletConfig(new MockServletContext()));
        // Reads the private field directly, because the point is that the property value reached
        // the scanner.
        assertEquals(StandInCoordinator.VGROUP,
                ReflectionTestUtils.getField(context.getBean(TxcTransactionScaner.class), "txcServerGroup"));

        final XidRecordingServer server = new XidRecordingServer();
        try {
            final RestTemplate rest = new RestTemplate();
            // This interceptor is the only one on the template, so any TXC_XID header the server
            // sees comes from it.
            rest.setInterceptors(Collections.<ClientHttpRequestInterceptor>singletonList(new RestTemplateInterceptor()));
            final String url = server.url();
            final String xid = (String) new TxcTransactionTemplate().runATMT(new TxcCallback() {
                @Override
                public Object callback() {
                    rest.getForObject(url, String.class);
                    return TxcContext.getCurrentXid();
                }
            }, 60000L, StandInCoordinator.APP_NAME, "TransactionAutoConfigurationTest");
            assertNotNull(xid);
            // The server keeps the TXC_XID header of the last request it got; an equal value shows
            // the outbound call carried the active xid.
            assertEquals(xid, server.getReceivedXid());

            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/xid");
            request.addHeader("TXC_XID", xid);
            MockHttpServletResponse response = new MockHttpServletResponse();
            // Sends the request through the servlet's handler chain, where the inbound interceptor
            // binds the header's xid for the controller.
            servlet.service(request, response);
            assertEquals(xid, response.getContentAsString());
            // The servlet ran on this same thread, so a null here shows the xid was unbound once
            // the request finished.
            assertNull(TxcContext.getCurrentXid());
        } finally {
            server.stop();
            servlet.destroy();
        }
    }
}
