package com.dorvevik.uploader.ui.item;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.media.VideoMedia;
import com.dorvevik.uploader.ui.pane.ToolTipVideoPane;
import com.dorvevik.uploader.util.Utils;

import java.util.Objects;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

/**
 * Pixel object that represents a video tile (metadata + thumbnail).
 *
 */
public class PixelVideo extends PixelItem {

	/*
	 *  Define GUI components for a given Pane for Video.
	 */
	private Button iconVideo;
	private Button iconAudio;
	private TextField videoCodec;
	private TextField audioCodec;
	private ToolTipVideoPane toolTipVideo;

	/*
	 *  Bind video media to this pane.
	 */
	private VideoMedia media;

	public PixelVideo(VideoMedia media, AnchorPane rootPane) {
		super(media, rootPane);
	}

	/**
	 * Setup all components and bind listeners.
	 */
	@Override
	protected void initialize() {

		// Bind video media to this pane.
		media = (VideoMedia) getAbstractMedia();
		// The media field must be assigned before super.initialize(), since that call may reach
		// overridden methods such as setThumbnail that read it.
		super.initialize();
		
		// Setup all components.
		iconVideo = new Button();
		// The icons stay hidden until the background load confirms a thumbnail exists, so a tile
		// without an image shows no video or audio badge.
		iconVideo.getStyleClass().add("button-video");
		iconVideo.setPickOnBounds(true);
		iconVideo.setVisible(false);

		iconAudio = new Button();
		// The icon starts with the disabled style and is switched to the enabled one only when the
		// media reports an audio track.
		iconAudio.getStyleClass().add("button-audio-disabled");
		iconAudio.setPickOnBounds(true);
		iconAudio.setVisible(false);

		videoCodec = new TextField();
		videoCodec.getStyleClass().add("text-field-attributes");
		videoCodec.setEditable(false);
		videoCodec.setPromptText("Video codec.");
		videoCodec.setPrefHeight(16);
		videoCodec.setPrefWidth(200);

		audioCodec = new TextField();
		audioCodec.getStyleClass().add("text-field-attributes");
		audioCodec.setEditable(false);
		audioCodec.setPromptText("No Audio.");
		audioCodec.setPrefHeight(16);
		audioCodec.setPrefWidth(200);

		// Set in the item panel.
		getChildren().addAll(iconVideo, iconAudio, videoCodec, audioCodec);

		// Disable some function related to Save Metadata for this screen only.
		this.btnSave.setDisable(true);
		this.clearExif.setDisable(true);
		this.attrDate.setEditable(false);
		this.attrDate.setPromptText("No Metadata.");
		this.attrDateTimePicker.setVisible(false);
		this.attrSize.setPromptText("No Metadata.");
		// The file length is the one size shown right away, because it is known without decoding
		// the video.
		this.attrLength.setText(Utils.humanReadableByteCount(media.getFileLength(), false));
		this.clearExif.setVisible(false);
		this.btnRecognize.setVisible(false);
		this.actionImagePane.setVisible(false);
		this.imageSize.setVisible(false);
		this.isEditorial.setVisible(true);
		this.isAnimation.setVisible(true);

		/* 
		 * Let's move Layout of all Elements starting from below Image View.
		 */
		attrName.setLayoutY(imageView.getFitHeight() + imageView.getLayoutY());
		// Each field is placed directly below the previous one, so changing the order of these
		// lines or a preferred height moves every field that follows.
		attrDate.setLayoutY(attrName.getLayoutY() + attrName.getPrefHeight());
		attrDateTimePicker.setLayoutY(attrName.getLayoutY() + attrName.getPrefHeight());
		attrSize.setLayoutY(attrDate.getLayoutY() + attrDate.getPrefHeight());
		videoCodec.setLayoutX(28);
		videoCodec.setLayoutY(attrSize.getLayoutY() + attrSize.getPrefHeight());
		audioCodec.setLayoutX(28);
		audioCodec.setLayoutY(videoCodec.getLayoutY() + videoCodec.getPrefHeight());

		attrLength.setLayoutY(audioCodec.getLayoutY() + audioCodec.getPrefHeight());
        // The 2 pixel offset adds a small gap between the checkbox rows.
        isEditorial.setLayoutY(attrLength.getLayoutY() + attrLength.getPrefHeight() + 2);
        isAnimation.setLayoutY(isEditorial.getLayoutY() + isEditorial.getPrefHeight() + 2);
	}

	/**
	 * Load the thumbnail and the video metadata in a background thread.
	 */
	@Override
	protected void setThumbnail() {
		
		new Thread(new Task<Void>() {
            @Override public Void call() {
            	                
                // Without an image nothing is reported, so the codec fields keep their prompt
                // texts and the icons stay hidden. The queued updates skip an item removed
                // meanwhile.
                if (Objects.nonNull(media.image())) {

                	Platform.runLater(() -> { if (Objects.nonNull(imageView)) imageView.setImage(media.image()); });
                    setMetaData();
                    
                    // Use Platform. to handle image thumbnail in UI main thread.
                    Platform.runLater(() -> {
                    	if (Objects.isNull(iconVideo)) return;
                    	
                    	// Report video metadata.
                    	attrSize.setText(media.getWidth() + "x" + media.getHeight() + "@" + media.getFps());
                		// A missing resolution is still printed, but it is shown in tomato so the
                		// gap is visible.
                		if(!media.isVideoResolutionExist()) attrSize.setStyle("-fx-text-fill: tomato;");
                		attrDate.setText(media.getCreationTime());
            						
                		/*
            			 * Setup a ToolTipPane that will be binded to the Simple PixelItem.
            			 */
            			toolTipVideo = new ToolTipVideoPane(media, PixelVideo.this.getOwner());
            			// The configured value decides whether the tooltip may ever appear; both
            			// mouse handlers check isShown first.
            			toolTipVideo.setShowingProperty(PixelConfig.getInstance().isShowToolTipVideo());

            			// Set Mouse event to deal with a Tooltip on mouse hover.
            			imageView.addEventHandler(MouseEvent.MOUSE_MOVED, event -> {
            				// The first move over the image opens the tooltip, and later moves
            				// make it follow the cursor, 30 pixels right and 50 pixels up.
            				if (toolTipVideo.isShown()) {
            				if (toolTipVideo.isShowing()) {
            					toolTipVideo.setLayoutX(event.getSceneX() + TOOLTIP_OFFSET_X);
            					toolTipVideo.setLayoutY(event.getSceneY() - TOOLTIP_OFFSET_Y);
            				} else {
            					toolTipVideo.show();
            				}
            				}
            			});

            			imageView.addEventFilter(MouseEvent.MOUSE_EXITED, event -> {
            				if (toolTipVideo.isShown() && toolTipVideo.isShowing()) {
            				toolTipVideo.hide();
            				}
            			});
                		
                		iconVideo.setVisible(true);
						iconAudio.setVisible(true);
						
						iconVideo.setLayoutX(imageView.getLayoutX() + 4);
						// The badge position comes from the image's pixel height, so it sits 10
						// pixels above the thumbnail's lower edge.
						iconVideo.setLayoutY(imageView.getImage().getHeight() - 10);
						
						// Place the audio icon 3 pixels to the right of the video icon; this uses
						// the video icon's rendered width.
						iconAudio.setLayoutX(iconVideo.getLayoutX() + iconVideo.getWidth() + 3);
						iconAudio.setLayoutY(iconVideo.getLayoutY());
						
						if(media.getCodec() != null) {
							videoCodec.setText(media.getCodec());
							// The compression is added only when it is known and is not "Unknown",
							// for example "h264 (AVC)".
							if(media.getCompression()!= null && !media.getCompression().equalsIgnoreCase("Unknown")) videoCodec.setText(videoCodec.getText() + " (" + media.getCompression() + ")");
						} else if(media.getCompression()!= null) videoCodec.setText(media.getCompression()); 
						if(media.hasAudio()) {
							iconAudio.getStyleClass().remove("button-audio-disabled");
							iconAudio.getStyleClass().add("button-audio");
							audioCodec.setText(media.getAudioCodec());
						}
                	});
                }
                return null ;
            }
        }).start();
		
	}

	/**
	 * Set actions related to keyword, etc... that can be disabled on mouse over.
	 */
	@Override
	protected void setDisableKeywordActions(boolean isDisable) {

		// Keyword picking stays disabled while the media has no keywords, whatever isDisable says.
		btnPickKeywords.setDisable(media.isEmptyKeywords() || isDisable);
		fpKeywords.setDisable(isDisable);

	}

	@Override
	public void save() {
		// Do nothing, saving metadata is not supported for video.
	}
	
	@Override
	public void remove() {
		// Runs on the unload thread: the shown preview is hidden on the FX thread.
		ToolTipVideoPane preview = toolTipVideo;
		Platform.runLater(() -> { if (preview != null && preview.isShowing()) preview.hide(); });
		// Clear the video-only references before the shared teardown.
		toolTipVideo = null;
		iconVideo = null;
		iconAudio = null;
		super.remove();
	}

}
