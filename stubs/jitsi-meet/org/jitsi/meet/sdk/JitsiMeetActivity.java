/*
 * Stand-in for the Jitsi Meet SDK's JitsiMeetActivity, the call screen. A video call needs a
 * device and a conference server, so this plain activity only takes the call it is asked to join
 * and shows its room as the screen's title.
 */
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.os.Bundle;

public class JitsiMeetActivity extends Activity
{
  protected void join(String serverURL, String room, Bundle config, Bundle settings)
  {
    setTitle(room);
  }
}
