/*
 * Runs the close fade off the event thread: it queues ten FadeStepTask runs on the Swing event
 * thread about 20 ms apart, then hides the content.
 */
package com.obnodor.visionx.components.overlay;

import javax.swing.SwingUtilities;

class FadeOutTask implements Runnable
{
	final OverlayContent content;

	FadeOutTask(OverlayContent pContent)
	{
		this.content = pContent;
	}
	
    @Override
    public void run()
    {
        for (int i = 0; i < 10; i++)
        {
            SwingUtilities.invokeLater(new FadeStepTask(this));
            
            try
            {
                // 1000 / 50 gives 20 ms per step, so ten steps take about 200 ms.
                Thread.sleep(1000 / 50);            
            }
            catch (Exception e)
            {
                // Nothing to do
            }
        }
        content.setVisible(false);
    }
}
