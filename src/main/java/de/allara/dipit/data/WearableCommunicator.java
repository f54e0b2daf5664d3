package de.allara.dipit.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import de.allara.dipit.application.Dipit;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.SerializationUtils;

/**
 * The phone's end of the wearable communication: the same communicator as the watch's (connection check,
 * messages), with the phone's context and sendAsset for the images the watch asks for.
 */
public class WearableCommunicator extends de.allara.dipit.watch.data.WearableCommunicator {

    private static WearableCommunicator communicator = null;

    public static WearableCommunicator getInstance() {
        if (communicator == null) {
            communicator = new WearableCommunicator();
        }
        return communicator;
    }

    @Override
    protected Context getContext() {
        return Dipit.getAppContext();
    }

    /**
     * Puts the bitmap as the asset "profileImage" on /response/image, with the serialized index as the data
     * item's data. Nothing is sent without a bitmap or a connected device.
     */
    public void sendAsset(final Bitmap bitmap, final int index) {
        if (bitmap == null) {
            return;
        }
        hasConnectedDevice(new WearablesScanFinishedInterface() {
            @Override
            public void onScanFinished(boolean isConnected) {
                if (!isConnected) {
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                PutDataRequest request = PutDataRequest.create(ACTION_RESPONSE_IMAGE);
                request.putAsset("profileImage", Asset.createFromBytes(bytes.toByteArray()));
                request.setData(SerializationUtils.serialize(index));
                Wearable.DataApi.putDataItem(getApiClient(), request);
            }
        });
    }
}
