package com.pelreza.podcast;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-ins for the two parts of the device's APK check that Robolectric lacks: reading a region of
 * the APK for its digest (the device maps it into memory), and the signers of a parsed archive.
 */
public final class StandInApkCheck {
  private StandInApkCheck() {}

  /** Signers set by the test or driver, else those the archive was parsed with. */
  @Implements(SigningInfo.class)
  public static class Signers extends ShadowSigningInfo {
    @RealObject private SigningInfo info;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
      Signature[] set = super.getApkContentsSigners();
      SigningDetails details = info.getSigningDetails();
      return set != null || details == null ? set : details.getSignatures();
    }
  }

  @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
  public static class ApkRegion {
    @RealObject private Object source;

    @Implementation
    protected void feedIntoDataDigester(
        @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
        throws IOException {
      FileDescriptor fd = ReflectionHelpers.getField(source, "mFd");
      long position = ReflectionHelpers.<Long>getField(source, "mFilePosition");
      // The channel is not closed: that would close the descriptor the caller still owns.
      FileChannel channel = new FileInputStream(fd).getChannel();
      ByteBuffer region = ByteBuffer.allocate(size);
      while (region.hasRemaining()) {
        if (channel.read(region, position + offset + region.position()) < 0) {
          throw new IOException("Short APK");
        }
      }
      region.flip();
      ReflectionHelpers.callInstanceMethod(
          digester, "consume", ClassParameter.from(ByteBuffer.class, region));
    }
  }
}
