/*
 * Runnable that passes a pause or resume flag to the native renderer when run.
 */
package mpp.JellyCar3;

class _RunPauseEvent implements Runnable
{
	private boolean m_bPause;

	public _RunPauseEvent(boolean bPause)
	{
		m_bPause = bPause;
	}
	
	public void run()
	{
		DemoRenderer.snativePauseEvent(m_bPause);
	}
}
