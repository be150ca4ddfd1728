/*
 * Exports XidService over the Dubbo protocol on a loopback port and calls it through a reference
 * with a direct url. The call therefore passes through the filter chain on both the consumer and
 * the provider. XidServiceImpl returns whatever xid TxcContext has bound on the provider thread,
 * so its answer shows what crossed the wire. Inside a runATMT callback the provider must report
 * the consumer's xid. Once the transaction is over, both the consumer thread and a fresh provider
 * call must report null. The reference and the service are torn down in finally, so the port is
 * released even when an assertion fails.
 */
package com.taobao.txc.client.dubbo.alibaba;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.taobao.txc.client.StandInCoordinator;
import com.taobao.txc.client.TxcClient;
import com.taobao.txc.client.template.TxcCallback;
import com.taobao.txc.client.template.TxcTransactionTemplate;
import com.taobao.txc.common.TxcContext;

import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The filter, loaded by Dubbo from META-INF/dubbo, on both ends of a Dubbo call over loopback (no
 * registry, direct url): inside a global transaction of the stand-in the provider runs in the
 * consumer's xid; outside one no xid is sent.
 */
public class AlibabaTransactionPropagationFilterTest {

    public interface XidService {
        String currentXid();
    }

    public static class XidServiceImpl implements XidService {
        @Override
        public String currentXid() {
            return TxcContext.getCurrentXid();
        }
    }

    @Test
    public void providerRunsInConsumersXid() throws Throwable {
        StandInCoordinator.get();
        TxcClient.getInstance(StandInCoordinator.APP_NAME, StandInCoordinator.VGROUP, 1);
        int port;
        // Binding to port 0 makes the OS choose a free port; the socket is closed again so the
        // Dubbo protocol can bind that same number.
        ServerSocket socket = new ServerSocket(0);
        try {
            port = socket.getLocalPort();
        } finally {
            socket.close();
        }
        ApplicationConfig application = new ApplicationConfig("txc-dubbo-test");
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        ServiceConfig<XidService> service = new ServiceConfig<XidService>();
        service.setApplication(application);
        // NO_AVAILABLE means export needs no running registry; the consumer reaches the provider
        // only through the url set below.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(XidService.class);
        service.setRef(new XidServiceImpl());
        service.export();
        ReferenceConfig<XidService> reference = new ReferenceConfig<XidService>();
        reference.setApplication(application);
        reference.setInterface(XidService.class);
        // The url names the same host, port and interface that the service was exported with, so
        // the reference connects straight to it.
        reference.setUrl("dubbo://127.0.0.1:" + port + "/" + XidService.class.getName());
        try {
            final XidService client = reference.get();
            final String[] xids = new String[2];
            new TxcTransactionTemplate().runATMT(new TxcCallback() {
                @Override
                public Object callback() {
                    xids[0] = TxcContext.getCurrentXid();
                    // This call runs while the global transaction is still bound on the consumer
                    // thread, so the provider's answer shows whether the xid was carried.
                    xids[1] = client.currentXid();
                    return null;
                }
            }, 60000L, StandInCoordinator.APP_NAME, "AlibabaTransactionPropagationFilterTest");
            assertNotNull(xids[0]);
            assertEquals(xids[0], xids[1]);
            assertNull(TxcContext.getCurrentXid());
            // A call made with nothing bound on the consumer must arrive with no xid on the
            // provider either.
            assertNull(client.currentXid());
        } finally {
            reference.destroy();
            service.unexport();
        }
    }
}
