package co.valmera.app.data.model.batch.list;

/** The backend's answer on one video: whether it is active, its YouTube key, and its message. */
public class ResourceStatusResponseModel {
    private ResourceStatusData resourceStatusData;
    private String youtubeKey;
    private String message;

    public ResourceStatusData getResourceStatusData() {
        return resourceStatusData;
    }

    public String getYoutubeKey() {
        return youtubeKey;
    }

    public String getMessage() {
        return message;
    }

    public static class ResourceStatusData {
        private int videoStatus;

        /** AppConstants.YesNoFlag: YES for an active video. */
        public int getVideoStatus() {
            return videoStatus;
        }
    }
}
