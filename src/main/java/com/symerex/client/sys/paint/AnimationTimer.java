/*
 * Runs a background thread that, while started, wakes every ANIMATION_RATE_MSEC milliseconds of
 * application time, records the tick time and calls BasePaint.onAnimationTick. start and stop
 * switch it by moving nextAnimationTime, with Integer.MAX_VALUE meaning wait until notified.
 * shutdown interrupts the thread, which ends its loop.
 */
package com.symerex.client.sys.paint;

class AnimationTimer implements Runnable
{
	public static int ANIMATION_RATE_MSEC = 33;
	public static int THREAD_PRIORITY = 6;

	private volatile boolean animating = false;
	private volatile int animationTime = 0;
	private volatile int nextAnimationTime;

	private final BasePaint paint;
	private final Thread thread;

	AnimationTimer(BasePaint paint)
	{
		this.paint = paint;
		this.thread = new Thread(this, "Animation");
		thread.setPriority(THREAD_PRIORITY);
		this.nextAnimationTime = Integer.MAX_VALUE;
		thread.start();
	}

	public int getAnimationTime() { return animationTime; }
	
	public int getSetVarsTime()
	{
		synchronized (this)
		{
			// While animating, variables set now use the last tick time, matching the clock the
			// frames use.
			return (this.animating) ? animationTime : paint.schedule.apptime();
		}
	}

	public void run()
	{
		while (true)
		{
			try
			{
				synchronized (this) {
					int now;

					// Waits in a loop because the wait can end early or by notify; with next tick
					// 1000 and now 990 it waits 10 ms.
					while (nextAnimationTime > (now = paint.schedule.apptime())) {
						wait(nextAnimationTime - now);
					}
					animationTime = now;
					nextAnimationTime = now + ANIMATION_RATE_MSEC;
				}
				
				paint.onAnimationTick();
			}
			catch (InterruptedException e)
			{
				break;
			} catch (Throwable e) {
				paint.log.log("anim.run", e);
			}
		}
	}

	public void shutdown()
	{
		thread.interrupt();
	}

	public void start()
	{
		if (!animating)
		{
			synchronized (this)
			{
				if (!animating)
				{
					// Next tick is one period after the last, but no earlier than now: last 500
					// and now 2000 ticks at 2000, while last 1990 and now 2000 ticks at 2023.
					this.nextAnimationTime = Math.max(animationTime +
							ANIMATION_RATE_MSEC, paint.schedule.apptime());
					animating = true;
					notify();
				}
			}
		}
	}

	public void stop()
	{
		if (animating)
		{
			synchronized (this)
			{
				if (animating)
				{
					this.nextAnimationTime = Integer.MAX_VALUE;
					animating = false;
				}
			}
		}
	}
}
