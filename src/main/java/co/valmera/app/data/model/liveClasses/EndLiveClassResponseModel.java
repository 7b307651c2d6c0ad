package co.valmera.app.data.model.liveClasses;

import co.valmera.app.ui.common.appSharability.data.AppSharingData;

/** The backend's answer to ending a live class, with what the app may offer to share. */
public class EndLiveClassResponseModel {
    private EndData data;

    public EndData getData() {
        return data;
    }

    public static class EndData {
        private AppSharingData shareabilityDialog;

        public AppSharingData getShareabilityDialog() {
            return shareabilityDialog;
        }
    }
}
