/*
 * Serves a WAV file's frames as a capture line that is also its own mixer.
 */
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the sound card on machines that have none: a mixer that is its own capture line.
 * The line delivers the frames of the WAV file named by the system property "soundcard.wav", loops
 * at the file's end, and a read blocks for as long as its frames take at the line's rate.
 */
public class StubSoundCard implements Mixer, TargetDataLine {

    static final Mixer.Info INFO = new Mixer.Info("Stub Sound Card", "RF_Vision", "Stand-in for the sound card", "1.0") {};
    private static final DataLine.Info LINE_INFO =
            new DataLine.Info(TargetDataLine.class, new AudioFormat(44100.0f, 16, 2, true, false));

    private AudioFormat format;
    private byte[] frames;
    private int position;

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info.matches(LINE_INFO);
    }

    @Override
    public Line getLine(Line.Info info) {
        // Returns this for any info, where a real mixer throws IllegalArgumentException for
        // unsupported lines.
        return this;
    }

    @Override
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(System.getProperty("soundcard.wav", "")))) {
            frames = AudioSystem.getAudioInputStream(format, in).readAllBytes();
            this.format = format;
        } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
            throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) {
        int frameSize = format.getFrameSize();
        // A length that is not whole frames is rounded down, where a real TargetDataLine throws
        // IllegalArgumentException.
        int bytes = len - len % frameSize;
        for (int i = 0; i < bytes; i++) {
            b[off + i] = frames[position];
            position = (position + 1) % frames.length;
        }
        try {
            TimeUnit.NANOSECONDS.sleep(bytes / frameSize * 1_000_000_000L / (long) format.getFrameRate());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return bytes;
    }

    @Override
    public void start() {
    }

    @Override
    public void close() {
        frames = null;
    }

    // Members that nothing calls.
    @Override public void open(AudioFormat format) {}
    @Override public void open() {}
    /**
     * Always false in this stub, unlike a real line, which reports true once opened.
     */
    @Override public boolean isOpen() { return false; }
    @Override public Mixer.Info getMixerInfo() { return null; }
    @Override public Line.Info[] getSourceLineInfo() { return null; }
    @Override public Line.Info[] getTargetLineInfo() { return null; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return null; }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return null; }
    @Override public int getMaxLines(Line.Info info) { return 0; }
    @Override public Line[] getSourceLines() { return null; }
    @Override public Line[] getTargetLines() { return null; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) {}
    @Override public void unsynchronize(Line[] lines) {}
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    @Override public Line.Info getLineInfo() { return null; }
    @Override public Control[] getControls() { return null; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { return null; }
    @Override public void addLineListener(LineListener listener) {}
    @Override public void removeLineListener(LineListener listener) {}
    @Override public void drain() {}
    @Override public void flush() {}
    @Override public void stop() {}
    @Override public boolean isRunning() { return false; }
    @Override public boolean isActive() { return false; }
    /**
     * Null even after open, unlike a real line, which returns its current format.
     */
    @Override public AudioFormat getFormat() { return null; }
    @Override public int getBufferSize() { return 0; }
    @Override public int available() { return 0; }
    @Override public int getFramePosition() { return 0; }
    @Override public long getLongFramePosition() { return 0; }
    @Override public long getMicrosecondPosition() { return 0; }
    @Override public float getLevel() { return 0; }
}
