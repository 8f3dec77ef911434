/*
 * Drives a remote camera from on-screen pan, tilt and zoom buttons found under a root view.
 * Pressing a button posts a start RemoteCameraState on the default EventBus, and lifting or
 * cancelling posts the matching stop event. Which buttons are enabled comes from a ButtonStates
 * snapshot built from the telephony delegate, and setDelegate rebuilds and re-applies it. The
 * constructor's steps have a fixed order: the views are looked up first, because every later step
 * dereferences those fields.
 */
package app.fecc;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.RemoteCameraAction;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.telephony.call.callinprogress.fecc.FeccPositionHandler;
import com.cisco.jabber.utils.Logger;

import app.compat.ViewUtils;
import org.greenrobot.eventbus.EventBus;
import app.state.model.RemoteCameraState;

/**
 * Serves as the touch listener for the four directional buttons. The zoom buttons use
 * buttonTouchListener instead.
 */
public class FeccController implements View.OnTouchListener {

    private final View rootView;
    /**
     * This is the fecc_layout container. Only its top offset is adjusted, through setTopOffset.
     */
    private FeccPositionHandler positionHandler;

    private View tiltUpButton;
    private View tiltDownButton;
    private View panLeftButton;
    private View panRightButton;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    /**
     * Holds the capability snapshot that updateEnabledStates applies. When it is null, that method
     * leaves the buttons unchanged.
     */
    private ButtonStates states;

    public FeccController(View rootView, TelephonyConversationDelegate delegate) {
        this.rootView = rootView;
        this.states = ButtonStates.fromDelegate(delegate);
        initialize();
    }

    /**
     * Maps a button's view id to a camera action. Any other id yields null, which sendAction
     * treats as nothing to send.
     */
    private RemoteCameraAction actionForView(View v) {
        RemoteCameraAction ret;

        switch (v.getId()) {
            case R.id.fecc_tilt_up:
                ret = RemoteCameraAction.TiltUp;
                break;

            case R.id.fecc_tilt_down:
                ret = RemoteCameraAction.TiltDown;
                break;

            case R.id.fecc_pan_left:
                ret = RemoteCameraAction.PanLeft;
                break;

            case R.id.fecc_pan_right:
                ret = RemoteCameraAction.PanRight;
                break;

            case R.id.zoom_in:
                ret = RemoteCameraAction.ZoomIn;
                break;

            case R.id.zoom_out:
                ret = RemoteCameraAction.ZoomOut;
                break;
            default: ret = null;
                break;
        }

        return ret;
    }

    /**
     * Views must be found before the enabled states and listeners touch them. The initial top
     * offset is the action bar height measured from the position handler.
     */
    private void initialize() {
        findViews();
        updateEnabledStates();
        bindListeners();
        setTopOffset(ViewUtils.getActionBarHeightOf(positionHandler));
    }

    private void findViews() {
        positionHandler = rootView.findViewById(R.id.fecc_layout);
        tiltUpButton = rootView.findViewById(R.id.fecc_tilt_up);
        tiltDownButton = rootView.findViewById(R.id.fecc_tilt_down);
        panLeftButton = rootView.findViewById(R.id.fecc_pan_left);
        panRightButton = rootView.findViewById(R.id.fecc_pan_right);
        zoomInButton = rootView.findViewById(R.id.zoom_in);
        zoomOutButton = rootView.findViewById(R.id.zoom_out);
    }

    /**
     * Applies the snapshot to the buttons. The zoom pair and the four directional buttons are
     * updated separately.
     */
    private void updateEnabledStates() {
        if (states == null) {
            return;
        }

        updateZoomEnabled();
        updateDirectionalEnabled();
    }


    /**
     * The flag chooses start or stop. Pressing tilt-up posts RemoteCameraState(TiltUp, false), and
     * releasing it posts RemoteCameraState(TiltUp, true).
     */
    private void sendAction(boolean actionIdle, View v) {
        RemoteCameraAction jcfAction = actionForView(v);
        if (jcfAction == null) {
            return;
        }

        Logger.log(Logger.LoggerModule.FECC, this, "sendRemoteCameraAction", "%s -> remote action : %s", actionIdle ? "Stop" : "Start",  jcfAction.toString());

        EventBus.getDefault().post(new RemoteCameraState(jcfAction, actionIdle));
    }

    /**
     * Handles the zoom buttons. Unlike onTouch, it returns false for a disabled view, so that
     * view's gesture is not consumed and sends no action.
     */
    private final View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!view.isEnabled()) {
                return false;
            }

            // The masked action drops the pointer index bits, so multi-touch variants compare
            // equal to the plain constants.
            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN:
                    view.setPressed(true);
                    sendAction(false, view);
                    break;
                case MotionEvent.ACTION_UP:
                    // A release counts as a click and then shares the cancel path. Either way the
                    // button is unpressed and a stop action is posted.
                    view.performClick();
                    //purposely fall through
                case MotionEvent.ACTION_CANCEL:
                    view.setPressed(false);
                    sendAction(true, view);
                    break;
                default:
                    break;
            }

            // Returning true for the down event is what lets this listener receive the later up or
            // cancel event of the same gesture.
            return true;
        }
    };

    private void bindListeners() {
        tiltUpButton.setOnTouchListener(this);

        tiltDownButton.setOnTouchListener(this);

        panLeftButton.setOnTouchListener(this);

        panRightButton.setOnTouchListener(this);
        // The zoom buttons get the listener that checks isEnabled. The directional buttons get
        // this class's onTouch.
        zoomOutButton.setOnTouchListener(buttonTouchListener);
        zoomInButton.setOnTouchListener(buttonTouchListener);
    }

    private void updateDirectionalEnabled() {
        boolean canPanLeft = states.canPanLeft;
        boolean canPanRight = states.canPanRight;
        boolean canTiltDown = states.canTiltDown;
        boolean canTiltUp = states.canTiltUp;
        panLeftButton.setEnabled(canPanLeft);
        panRightButton.setEnabled(canPanRight);
        tiltDownButton.setEnabled(canTiltDown);
        tiltUpButton.setEnabled(canTiltUp);
    }

    private void updateZoomEnabled() {
        boolean canZoomIn = states.canZoomIn;
        boolean canZoomOut = states.canZoomOut;
        zoomInButton.setEnabled(canZoomIn);
        zoomOutButton.setEnabled(canZoomOut);
    }

    /**
     * Delegates to the position handler. It is public so callers can reposition the layout after
     * construction.
     */
    public void setTopOffset(int offset) {
        positionHandler.setTopOffset(offset);
    }

    public void setVisible(boolean visible) {
        // INVISIBLE hides the controls but keeps their layout space, unlike GONE.
        rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Rebuilds the snapshot from the new delegate and re-applies it. The snapshot does not follow
     * later changes in the delegate on its own.
     */
    public void setDelegate(TelephonyConversationDelegate delegate) {
        this.states = ButtonStates.fromDelegate(delegate);
        updateEnabledStates();
    }


    /**
     * Holds a copy of the six capability flags, taken when the object is created.
     */
    public static class ButtonStates {

        boolean canPanLeft;
        boolean canPanRight;
        boolean canTiltDown;
        boolean canTiltUp;
        boolean canZoomIn;
        boolean canZoomOut;

        public ButtonStates(boolean panLeft, boolean panRight, boolean tiltDown, boolean tiltUp, boolean zoomIn, boolean zoomOut) {
            this.canPanLeft = panLeft;
            this.canPanRight = panRight;
            this.canTiltDown = tiltDown;
            this.canTiltUp = tiltUp;
            this.canZoomIn = zoomIn;
            this.canZoomOut = zoomOut;
        }

        /**
         * Reads each of the six capabilities from the delegate exactly once, in constructor
         * argument order.
         */
        public static ButtonStates fromDelegate(TelephonyConversationDelegate delegate) {
            return new ButtonStates(delegate.canPanLeft(), delegate.canPanRight(),
                    delegate.canTiltDown(), delegate.canTiltUp(),
                    delegate.canZoomIn(), delegate.canZoomOut()
            );
        }
    }

    /**
     * Same press and release handling as buttonTouchListener, but without the isEnabled check.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                sendAction(false, view);
                break;
            case MotionEvent.ACTION_UP:
                view.performClick();
                //purposely fall through
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                sendAction(true, view);
                break;
            default:
                break;
        }

        return true;
    }
}
