/*
 * Runs an Eta through 100 timed steps whose per-step delay switches between fast and slow phases,
 * calling sample after each step and printing the wall-clock time before and after.
 */
package de.dfki.commons.eta.test;

import de.dfki.commons.date.DateUtil;
import de.dfki.commons.eta.Eta;

public class EtaSimpleTests
{

  public static void main( String[] args )
  {
    int n = 100;

    Eta eta = Eta.recencyOrientedEta( n ).printEveryXSeconds( 0, s -> System.out.println( s ) );

    System.out.println( DateUtil.millisToYYYYMMDD_HHMMSS_smart( System.currentTimeMillis() ) );

    eta.start();

    for (int i = 0; i < n; i++)
    {
      // Phase bounds use integer division with n = 100: steps 0–11 take 50 ms, 12–24 take 1000 ms,
      // 25–49 take 50 ms, 50–74 take 1000 ms, and 75–99 take 100 ms.
      if (i < n / 8)
        sleep( 50 );
      else if (i < n / 4)
        sleep( 1000 );
      else if (i < n / 2)
        sleep( 50 );
      else if (i < n * 3 / 4)
        sleep( 1000 );
      else
        sleep( 100 );

      eta.sample();

    }

    System.out.println( DateUtil.millisToYYYYMMDD_HHMMSS_smart( System.currentTimeMillis() ) );
  }

  private static void sleep( int millis )
  {
    try
    {
      Thread.sleep( millis );
    }
    catch ( Exception e )
    {
    }
  }

}
