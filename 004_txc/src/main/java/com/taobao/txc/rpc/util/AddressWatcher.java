package com.taobao.txc.rpc.util;

import java.util.List;

/**
 * Told by AddressManagerDiamondImpl when the server list of the vgroup's rgroup changes, and of
 * the VIP found for each server.
 */
public interface AddressWatcher {

    void onAddressListChanged(List<String> serverAddressList);

    void onVipAddressBind(String serverAddress, String vipAddress);
}
