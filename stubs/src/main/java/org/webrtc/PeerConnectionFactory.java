// Stand-in for WebRTC for Android (its native engine can't load on this JVM): makes peer connections, sources and tracks; owns the signaling thread.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  private static volatile boolean initialized;

  /**
   * Empty, unlike the library's Options with fields such as disableEncryption; setOptions ignores
   * it too.
   */
  public static class Options {}

  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    /** Field trials and tracing configure the native engine, which is not here. */
    public static class Builder {
      public Builder setFieldTrials(String fieldTrials) {
        return this;
      }

      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  /** Codec factories and options configure the native engine; the stand-in's SDP offers its own codecs. */
  public static class Builder {
    private AudioDeviceModule audioDeviceModule;

    public Builder setOptions(Options options) {
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory(audioDeviceModule);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Only sets the flag; the library also loads its native code and applies these options.
   */
  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  final AudioDeviceModule audioDeviceModule;
  private final ThreadPoolExecutor signaling;
  private volatile Thread signalingThread;
  private volatile boolean disposed;

  private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
    this.audioDeviceModule = audioDeviceModule;
    signaling = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
      Thread t = new Thread(r, "signaling_thread");
      t.setDaemon(true);
      signalingThread = t;
      return t;
    });
    signaling.allowCoreThreadTimeOut(true);
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    check();
    return new PeerConnection(this, rtcConfig, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    // The constraints are ignored; the library passes them to its native audio source.
    check();
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    check();
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    check();
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    check();
    return new VideoTrack(id, source);
  }

  /**
   * Only sets a flag; the library also frees its native factory, while here the signaling thread
   * stops by itself after a second idle.
   */
  public void dispose() {
    check();
    disposed = true;
  }

  private void check() {
    if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
  }

  /** Runs on the signaling thread, in order. */
  void post(Runnable task) {
    signaling.execute(task);
  }

  /** Runs on the signaling thread after what is queued there, and waits for the result. */
  <T> T invoke(Callable<T> task) {
    try {
      return Thread.currentThread() == signalingThread ? task.call() : signaling.submit(task).get();
    } catch (ExecutionException e) {
      throw new RuntimeException(e.getCause());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
