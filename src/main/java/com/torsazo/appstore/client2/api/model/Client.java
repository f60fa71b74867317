/*
 * Builds a request envelope by wrapping a BaseClient for a command and its input map. The
 * constructor stamps it with the next id for the client terminal code, the device id, version code
 * 1 and the path number from Utils.
 */
package com.torsazo.appstore.client2.api.model;

import com.torsazo.appstore.client2.common.BeanUtil;
import com.torsazo.appstore.client2.utils.Utils;

import java.util.Map;

/**
 * server的Request
 * 
 */
public class Client {

	private BaseClient client;

	public Client(String command, Map<String, Object> inputData) {
		BaseClient mclient = new BaseClient(command, inputData);

		mclient.setId(String.valueOf(BeanUtil.getNextAvailableId(BeanUtil.TERMINAL_CODE_CLIENT)));
		mclient.setDeviceId(Utils.deviceID);
		mclient.setClientVersionCode(1);
		mclient.setPathNumber(Utils.PATH_NUMBER);
		setClient(mclient);
	}

	public BaseClient getClient() {
		return client;
	}

	public void setClient(BaseClient client) {
		this.client = client;
	}

}
