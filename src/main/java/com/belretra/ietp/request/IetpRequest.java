package com.belretra.ietp.request;

import com.belretra.ietp.IetpClientInfo;
import com.belretra.ietp.event.IetpEvent;

/**
 * One request for IetpRequester: the event to send and the client information that encrypts it.
 */
public class IetpRequest {

	final IetpEvent event;
	final IetpClientInfo clientInfo;

	public IetpRequest(IetpEvent event, IetpClientInfo clientInfo) {
		this.event = event;
		this.clientInfo = clientInfo;
	}
}
