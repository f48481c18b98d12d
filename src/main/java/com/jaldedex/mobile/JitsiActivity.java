package com.jaldedex.mobile;

import android.content.Intent;
import android.os.Bundle;

import org.jitsi.meet.sdk.JitsiMeetActivity;

/**
 * The video call screen JitsiManager opens: joins the room on the server its extras name, with
 * the call's config and settings.
 */
public class JitsiActivity extends JitsiMeetActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // super.onCreate runs before join, so the activity is set up before it loads the room.
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // These are the four extras JitsiManager.startCall puts on the intent. Any extra that is
    // absent reaches join as null.
    join(intent.getStringExtra("serverURL"), intent.getStringExtra("room"), intent.getBundleExtra("config"), intent.getBundleExtra("settings"));
  }
}
