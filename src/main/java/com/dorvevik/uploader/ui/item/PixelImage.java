/*
 * Image item that shows an Exif-rotated thumbnail with a hover preview and a full-size zoom, lets
 * the user edit the creation date, and fills keywords from a background recognition service. The
 * typed media is captured in initialize and then used by setThumbnail, the button actions and the
 * date listener; remove clears it. Layout is computed once: controls stack below the thumbnail,
 * and when the media is oriented its width and height swap roles. A flag makes a save call that
 * overlaps a running save on the same item do nothing.
 */
package com.dorvevik.uploader.ui.item;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.exception.Exceptions;
import com.dorvevik.uploader.media.ImageMedia;
import com.dorvevik.uploader.service.TaskServices;
import com.dorvevik.uploader.service.recognize.ServiceRecognize;
import com.dorvevik.uploader.ui.pane.NotificationPane;
import com.dorvevik.uploader.ui.pane.ProgressIndicatorPane;
import com.dorvevik.uploader.ui.pane.ToolTipImagePane;
import com.dorvevik.uploader.ui.pane.ZoomToolTip;
import com.dorvevik.uploader.ui.statics.PixelTimes;
import com.dorvevik.uploader.util.Utils;

import java.time.LocalDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.event.Event;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.transform.Rotate;
import javafx.stage.Stage;

public class PixelImage extends PixelItem {
	/**
	 * Hover preview, created in setThumbnail and set to null by remove.
	 */
	private ToolTipImagePane toolTipImage;
	private ImageMedia media;
	
	/**
	 * True only while media.save runs, so a second save during that time is skipped.
	 */
	private AtomicBoolean isSaving;

	public PixelImage(ImageMedia media, AnchorPane rootPane) {
		super(media, rootPane);
		this.isSaving = new AtomicBoolean(false);
	}
	
	@Override
	public void handle(Event event) {
		if(event.getTarget().equals(this.imageView) || event.getTarget().equals(this.imageSize)) {
			if(event.getEventType().equals(MouseEvent.MOUSE_MOVED)) {
				// The preview moves only when isShown() is true: the first move shows it, and
				// later moves keep it beside the pointer at the TOOLTIP_OFFSET distances.
				if(this.toolTipImage.isShown()) {
					if(this.toolTipImage.isShowing()) {
						this.toolTipImage.setLayoutX(((MouseEvent) event).getSceneX() + TOOLTIP_OFFSET_X);
						this.toolTipImage.setLayoutY(((MouseEvent) event).getSceneY() - TOOLTIP_OFFSET_Y);
					} else this.toolTipImage.show();
				}
				
			} else if(event.getEventType().equals(MouseEvent.MOUSE_EXITED)) { 
				if(this.toolTipImage.isShowing()) this.toolTipImage.hide();
			}
		}
		// Called for every event, including ones not aimed at the thumbnail, so the base class
		// handling still runs.
		super.handle(event);
	}
	
	@Override
	protected void initialize() {
		// Stored before super.initialize() so that overridden hooks reached from it already see
		// the typed media.
		this.media = (ImageMedia) getAbstractMedia();
		
		super.initialize();
		
		// The notification is queued with runLater, so it appears after this action handler
		// returns and names the saved file for three seconds.
		this.btnSave.setOnAction(action -> {
			save();
			Platform.runLater(()->{
				new NotificationPane(getOwner(), "Changes have been saved into " + this.media.getFileName() + " file.", null, PixelTimes.THREE_SECONDS).show();
			});
		});
		
		// RECOGNIZE
		this.btnRecognize.setOnAction(action -> {
			// Keyword controls stay disabled for the whole run; each of the three end handlers
			// turns them back on.
			setDisableKeywordActions(true);
			
			ProgressIndicatorPane ps = new ProgressIndicatorPane("Recognize...");
			// Centres the 40 x 40 spinner over the keyword pane; the listener re-centres it
			// whenever that pane's height changes, until the service ends.
			ps.setPos(this.spKeywords.getLayoutX() -27 + this.spKeywords.getWidth()/2, this.spKeywords.getLayoutY() -25  + this.spKeywords.getHeight()/2);
			InvalidationListener recentre = v -> {
				ps.setPos(this.spKeywords.getLayoutX() -27  + this.spKeywords.getWidth()/2, this.spKeywords.getLayoutY() -25  + this.spKeywords.getHeight()/2);
			};
			// This listener is removed in the succeeded, failed and cancelled handlers alike, so
			// it cannot keep moving this spinner after the run.
			this.spKeywords.heightProperty().addListener(recentre);
			ps.setSize(40, 40);
			ps.setParent(this);
			ps.setVisible(true);
			
			// The four option flags are read once, at click time, so changing them mid-run does
			// not affect this request.
			ServiceRecognize serviceKeywordFlow = new ServiceRecognize(this.media.file(), 
					PixelConfig.getInstance().isUseThesaurus().get(), 
					PixelConfig.getInstance().isUseRecognize().get(),
					PixelConfig.getInstance().isUseLandmark().get(),
					PixelConfig.getInstance().isUseWeb().get());
			serviceKeywordFlow.setOnSucceeded(e -> {
				ps.setVisible(false);
				this.spKeywords.heightProperty().removeListener(recentre);
				Platform.runLater(() -> addKeywords(serviceKeywordFlow.getValue()));
				setDisableKeywordActions(false);
			});
			serviceKeywordFlow.setOnFailed(e -> {
				ps.setVisible(false);
				this.spKeywords.heightProperty().removeListener(recentre);
				setDisableKeywordActions(false);
				
				// A notification appears only when the service recorded an exception.
				Exception ex = (Exception) serviceKeywordFlow.getException();
				if (ex != null) {
					new NotificationPane(this.getOwner(), "Service unavailable").show(PixelTimes.TWO_SECONDS);
				}
			});
			
			serviceKeywordFlow.setOnCancelled(e -> {
				ps.setVisible(false);
				this.spKeywords.heightProperty().removeListener(recentre);
				setDisableKeywordActions(false);
				
				Exception ex = (Exception) serviceKeywordFlow.getException();
				if (ex != null) new NotificationPane(this.getOwner(), "Service unavailable").show(PixelTimes.TWO_SECONDS);
			});
			
			// A fresh executor is created per click; shutdown() after restart() lets the
			// handed-over task finish but accepts no new work, so the thread ends with this run.
			ExecutorService executor = TaskServices.newSingleThreadExecutor();
			serviceKeywordFlow.setExecutor(executor);
			
			serviceKeywordFlow.restart();
			executor.shutdown();
		});
		
		this.attrDate.setVisible(false);
		this.attrDateTimePicker.setPromptText("No Exif data.");
		try {
			// An empty value or the all-zero Exif form counts as no date, leaving the picker on
			// its prompt.
			if(!this.media.getCreationDateTime().equals("") && !this.media.getCreationDateTime().equals("0000:00:00 00:00:00"))
				this.attrDateTimePicker.setDateTimeValue(LocalDateTime.parse(this.media.getCreationDateTime(), PixelTimes.dateTimeFormatter));
			
			// The new value is always recorded, even when null. The changed flag is false when
			// there was no stored date and the picker is cleared; when both sides hold a date, it
			// is true only if they differ; in any other case it is true.
			this.attrDateTimePicker.dateTimeValueProperty().addListener((obs, oldV, newV) -> {
			    this.media.setChangedCreationDateTime(newV != null ? newV.format(PixelTimes.dateTimeFormatter) : null);
			    if(!(this.media.getCreationDateTime().equals("") && newV == null)) {
			    	if(!this.media.getCreationDateTime().equals("") && newV != null)
			    		this.media.setIsChangedCreationDateTime(!newV.equals(LocalDateTime.parse(this.media.getCreationDateTime(), PixelTimes.dateTimeFormatter)));
			    	else
			    		this.media.setIsChangedCreationDateTime(true);
			    } else this.media.setIsChangedCreationDateTime(false);
			});
		} catch (Exception e) {
			// If parsing the stored date throws, the error is logged and shown, and the listener
			// above is never registered.
			PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
			Exceptions.showMessage(e, this.getOwner());
		}
		
		this.attrSize.setPromptText("No Exif data.");
		// The size is shown only when both dimensions are non-zero; the text turns red when width
		// times height is below MPX4, e.g. 2000 x 1500 = 3,000,000 pixels.
		if(this.media.getW() != 0 && this.media.getH() != 0) {
			this.attrSize.setText(this.media.getW() + " x " + this.media.getH());
			if(this.media.getW()*this.media.getH() < MPX4)
				this.attrSize.setStyle("-fx-text-fill: tomato;");
		}
		this.attrLength.setText(Utils.humanReadableByteCount(this.media.getFileLength(), false));
		
		this.clearExif.setVisible(true);
		
		this.isAnimation.setVisible(false);
		// For an oriented image the rotated thumbnail's on-screen height is the image width, so
		// width sets the button's position.
		this.btnRecognize.setLayoutY(this.media.isOriented() ? this.imageView.getImage().getWidth() + this.btnRecognize.getPrefHeight()/2 : this.imageView.getImage().getHeight() + this.btnRecognize.getPrefHeight()/2);

		// From here each control sits below the previous one by its preferred height, with 2-pixel
		// gaps before the last two. The hidden date label shares the picker's row.
		this.attrName.setLayoutY(this.imageView.getFitHeight() + this.btnRecognize.getPrefHeight() + 8);

		this.attrDate.setLayoutY(this.attrName.getLayoutY() + this.attrName.getPrefHeight());
		this.attrDateTimePicker.setLayoutY(this.attrName.getLayoutY() + this.attrName.getPrefHeight());
		this.attrSize.setLayoutY(this.attrDateTimePicker.getLayoutY() + this.attrDateTimePicker.getPrefHeight());
		this.attrLength.setLayoutY(this.attrSize.getLayoutY() + this.attrSize.getPrefHeight());
		this.isEditorial.setLayoutY(this.attrLength.getLayoutY() + this.attrLength.getPrefHeight() + 2);
		this.clearExif.setLayoutY(this.isEditorial.getLayoutY() + this.isEditorial.getPrefHeight() + 2);
	}

	@Override
	protected void setDisableKeywordActions(boolean isDisable) {
		this.btnRecognize.setDisable(isDisable);
		// Pick-keywords stays disabled while the media has no keywords, even when the other
		// actions are re-enabled.
		this.btnPickKeywords.setDisable(this.media.isEmptyKeywords() || isDisable);
		this.fpKeywords.setDisable(isDisable);
	}
	
	@Override
	protected void setThumbnail() {
		Rotate rotation;
		// Orientation 6 rotates 90 degrees about the top-left corner, which swings the image left
		// of its origin, so X shifts right by the image height. Orientation 8 rotates -90 degrees
		// and swings it up, so Y shifts down by the width. Any other value leaves the image
		// unrotated.
		switch (this.media.getOrientationPicture()) {
			case 6:
				rotation = new Rotate();
				rotation.setPivotX(0);
				rotation.setPivotY(0);
				rotation.setAngle(90);
				this.imageView.getTransforms().add(rotation);
				this.imageView.setLayoutX(this.imageView.getLayoutX()+this.media.image().getHeight());
				break;
				
			case 8:
				rotation = new Rotate();
				rotation.setPivotX(0);
				rotation.setPivotY(0);
				rotation.setAngle(-90);
				this.imageView.getTransforms().add(rotation);
				this.imageView.setLayoutY(this.imageView.getLayoutY()+this.media.image().getWidth());
				break;

			default:;
		}
		
		this.imageView.setImage(this.media.image());
		
		this.toolTipImage = new ToolTipImagePane(this.media, getOwner());
		this.toolTipImage.setSizeProperty(PixelConfig.getInstance().getSizeImagePreview());
		this.toolTipImage.setShowingProperty(PixelConfig.getInstance().isShowToolTipImage());
		
		// Only the thumbnail registers this item as handler for moves and exits; handle() then
		// drives the preview.
		this.imageView.addEventHandler(MouseEvent.MOUSE_MOVED, this);
		this.imageView.addEventHandler(MouseEvent.MOUSE_EXITED, this);
		
		// The action pane goes just past the displayed thumbnail's right edge and just above its
		// bottom, and the size label sits 4 pixels further right and down. Width and height swap
		// when the image is oriented.
		double offsetW = 13.0;
		double offsetH = 12.0;
		this.actionImagePane.setLayoutX(this.media.isOriented() ? this.imageView.getImage().getHeight() + offsetW : this.imageView.getImage().getWidth() + offsetW);
		this.actionImagePane.setLayoutY(this.media.isOriented() ? this.imageView.getImage().getWidth() - offsetH  : this.imageView.getImage().getHeight() - offsetH);
		
		this.imageSize.setLayoutX(this.media.isOriented() ? this.imageView.getImage().getHeight() + offsetW + 4 :this.imageView.getImage().getWidth() + offsetW + 4);
		this.imageSize.setLayoutY(this.media.isOriented() ? this.imageView.getImage().getWidth() - offsetH + 4  : this.imageView.getImage().getHeight() - offsetH + 4);
		
		// A primary click hides the hover preview before opening the zoom on this scene's window.
		// Errors are logged and shown, not rethrown.
		this.imageSize.setOnMouseClicked(event -> {
			if(event.getButton().equals(MouseButton.PRIMARY)) {
				try {
					if(this.toolTipImage.isShowing())
						this.toolTipImage.hide();
					new ZoomToolTip(media, (Stage) getScene().getWindow()).show();
				} catch (Exception e) {
					PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
					Exceptions.showMessage(e, this.getOwner());
				}
			}
		});
		
		Tooltip tooltip = new Tooltip("Full screen size.");
		Tooltip.install(this.imageSize, tooltip);
		
		setMetaData();
	}
	
	@Override
	public void save() {
		// The finally block clears the flag even when media.save throws; the exception still
		// propagates, and the pane is marked saved only on success.
		if(!this.isSaving.get()) {
			try{
				this.isSaving.set(true);
				this.media.save(isClearMetadata());
				setColorSelectPaneSaved();
			} finally {
				this.isSaving.set(false);
			}
		}
	}
	
	@Override
	public void remove() {
		this.imageView.removeEventHandler(MouseEvent.MOUSE_MOVED, this);
		this.imageView.removeEventHandler(MouseEvent.MOUSE_EXITED, this);
		this.imageSize.removeEventHandler(MouseEvent.MOUSE_MOVED, this);
		this.imageSize.removeEventHandler(MouseEvent.MOUSE_EXITED, this);
		// Runs on the unload thread: the shown preview is hidden on the FX thread.
		ToolTipImagePane preview = this.toolTipImage;
		// The lambda uses the local copy because toolTipImage is set to null below, before the
		// queued hide runs.
		Platform.runLater(() -> { if (preview != null && preview.isShowing()) preview.hide(); });
		super.remove();
		this.toolTipImage = null;
		this.media = null;
		this.imageSize = null;
	}
}
