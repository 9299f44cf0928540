package mpp.JellyCar3;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The GL view of layout main: it runs the DemoRenderer on an OpenGL ES 2 context and hands touches
 * and pause/resume on to it.
 */
class DemoGLSurfaceView extends GLSurfaceView
{
	public DemoRenderer mRenderer;

	public DemoGLSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mRenderer = new DemoRenderer(context);
		setEGLContextClientVersion(2);
		setRenderer(mRenderer);
	}

	/**
	 * Down, up and move of each pointer become input types 0, 1 and 2.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE)
		{
			for (int i = 0; i < event.getPointerCount(); i++)
			{
				addInput(2, event, i);
			}
		}
		else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
		{
			addInput(0, event, event.getActionIndex());
		}
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
		{
			addInput(1, event, event.getActionIndex());
		}
		return true;
	}

	/**
	 * Fills the renderer's next free input slot, which the next frame sends; with all ten taken, the
	 * touch is queued to the GL thread instead.
	 */
	private void addInput(int iType, MotionEvent event, int iPointer)
	{
		int iX = (int) event.getX(iPointer);
		int iY = (int) event.getY(iPointer);
		int iID = event.getPointerId(iPointer);
		if (mRenderer.currentInput < mRenderer.myInput.length)
		{
			DemoRenderer.__input input = mRenderer.myInput[mRenderer.currentInput++];
			input.m_iX = iX;
			input.m_iY = iY;
			input.m_iID = iID;
			input.m_iType = iType;
		}
		else
		{
			queueEvent(new _RunMotionEvent(iType, iX, iY, iID));
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mRenderer.onPause();
		queueEvent(new _RunPauseEvent(true));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mRenderer.onResume();
		queueEvent(new _RunPauseEvent(false));
	}
}
