package previewer;

/**
 * The item previewer page that FaceDetectionShareController tells to show or hide the tooltip
 * about the faces detected in the shown picture.
 */
public interface ChangeItem {

    void showFaceDetectedTooltip();

    void hideFaceDetectedTooltip();
}
