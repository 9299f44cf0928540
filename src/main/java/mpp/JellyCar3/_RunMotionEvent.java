/*
 * Runnable that forwards a touch event to the native renderer, mapping type 0, 1 and 2 to codes 2,
 * 3 and 4; any other type sends nothing.
 */
package mpp.JellyCar3;

class _RunMotionEvent implements Runnable
{
	private int m_iType;
	private int m_iX;
	private int m_iY;
	private int m_iID;

	public _RunMotionEvent(int iType, int iX, int iY, int iID)
	{
		m_iType = iType;
		m_iX = iX;
		m_iY = iY;
		m_iID = iID;
	}
	public void run()
	{
		if ( 0 == m_iType )
		{
			DemoRenderer.snativeMouseEvent( 2, m_iX, m_iY, m_iID );
		}
		else if ( 1 == m_iType )
		{
			DemoRenderer.snativeMouseEvent( 3, m_iX, m_iY, m_iID );
		}
		else if ( 2 == m_iType )
		{
			DemoRenderer.snativeMouseEvent( 4, m_iX, m_iY, m_iID );
		}
	}
}
