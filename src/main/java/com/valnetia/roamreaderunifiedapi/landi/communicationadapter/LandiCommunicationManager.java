/*
 * Gives the base manager a LandiCommunicationAdapter the first time a context is set, then lets
 * the base store the context.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;

/**
 * The communication manager of the Landi readers: its adapter, a LandiCommunicationAdapter,
 * reaches the activated reader over the audio jack, Bluetooth or USB. The adapter is made with
 * the first context (initialize); a calibration before that makes its own (LandiReader).
 */
public class LandiCommunicationManager extends BaseCommunicationManager {
	@Override
	public void setContext(Context context) {
		// Later contexts keep the same adapter, with its queue and open transport.
		if (communicationAdapter == null) {
			communicationAdapter = new LandiCommunicationAdapter();
		}
		super.setContext(context);
	}
}
