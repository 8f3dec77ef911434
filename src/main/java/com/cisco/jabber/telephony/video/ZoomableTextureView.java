package com.cisco.jabber.telephony.video;
public class ZoomableTextureView extends android.view.TextureView { public ZoomableTextureView(android.content.Context c){super(c);} public interface InvalidatedListener { void updateTransform(android.graphics.Matrix m);} public void setInvalidatedListener(InvalidatedListener l){} }
