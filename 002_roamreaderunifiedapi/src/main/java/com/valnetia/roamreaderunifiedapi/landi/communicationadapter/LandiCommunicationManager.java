package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;

/**
 * The communication manager of the Landi readers: its adapter, a LandiCommunicationAdapter,
 * reaches the activated reader over the audio jack, Bluetooth or USB.
 */
public class LandiCommunicationManager extends BaseCommunicationManager {
	public LandiCommunicationManager() {
		communicationAdapter = new LandiCommunicationAdapter();
	}
}
