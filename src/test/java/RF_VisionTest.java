import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs RF_Vision through its own start(Stage) on the FX thread, as launch does, capturing from the
 * sound-card stand-in in stubs/.
 */
class RF_VisionTest {

    private static final int STEP = 700; // Left rises from 0 to 0.5 and right falls from 0.25 to 0 at this frame
    private static final int GREEN = 0xFF32CD32; // Color.LIMEGREEN

    @TempDir
    static Path dir;
    private static File signal;

    private RF_Vision app;
    private Stage stage;
    private Canvas canvas;
    private Button syncButton;
    private Label statusLabel;

    @BeforeAll
    static void startToolkit() throws Exception {
        Platform.startup(() -> {});
        // Each test closes its window; the toolkit stays up for the next one.
        Platform.setImplicitExit(false);

        // 2048 frames, so every read of the line starts at frame 0 of the file
        signal = wav("signal.wav", 2048);
    }

    private static File wav(String name, int frames) throws Exception {
        byte[] bytes = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            if (i < STEP) bytes[i * 4 + 3] = 0x20; // 0x2000 is 0.25
            else bytes[i * 4 + 1] = 0x40; // 0x4000 is 0.5
        }
        File file = dir.resolve(name).toFile();
        AudioFormat format = new AudioFormat(44100.0f, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, frames),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    private void start(File wav) throws Exception {
        System.setProperty("soundcard.wav", wav.getPath());
        stage = onFx(() -> { Stage s = new Stage(); app = new RF_Vision(); app.start(s); return s; });
        BorderPane root = (BorderPane) stage.getScene().getRoot();
        canvas = (Canvas) root.getCenter();
        HBox controls = (HBox) root.getBottom();
        syncButton = (Button) controls.getChildren().get(0);
        statusLabel = (Label) controls.getChildren().get(1);
    }

    @AfterEach
    void closeWindow() throws Exception {
        onFx(() -> { stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
        Thread capture = captureThread();
        if (capture != null) capture.join(5000);
    }

    @Test
    void startShowsWindowWithSynchronizeButtonAndRunningStatus() throws Exception {
        start(signal);

        assertEquals("RF_Vision - Sound Card Signal Plotter", onFx(stage::getTitle));
        assertEquals(800.0, onFx(() -> stage.getScene().getWidth()));
        assertEquals(600.0, onFx(() -> stage.getScene().getHeight()));
        assertEquals("Synchronize", onFx(syncButton::getText));
        assertEquals("Status: Running (Offset: 0)", onFx(statusLabel::getText));
    }

    @Test
    void capturedRightChannelIsPlottedByAmplitudeAndSamplePosition() throws Exception {
        start(signal);

        // Samples before STEP (upper rows) at 0.25: centre + 0.25 * 45% of the width
        assertTrue(waitFor(() -> green(400 + 0.25 * 360, 0.1)));
        // Samples after STEP (lower rows) at 0: the centre
        assertTrue(green(400, 0.9));
        assertEquals(600.0, onFx(() -> canvas.getHeight() + ((HBox) statusLabel.getParent()).getHeight()));
    }

    @Test
    void synchronizeStartsPlotAtSteepestRiseOfLeftChannel() throws Exception {
        start(signal);
        assertTrue(waitFor(() -> green(490, 0.1)));

        onFx(() -> { syncButton.fire(); return null; });

        assertTrue(waitFor(() -> onFx(statusLabel::getText).equals("Status: Synchronized (Offset: " + STEP + ")")));
        // The plot now starts at STEP, so the upper rows move to the centre as well
        assertTrue(waitFor(() -> green(400, 0.1)));
    }

    @Test
    void publishedSamplesStayWhileLaterReadsAreDecoded() throws Exception {
        // 3000 frames, so each read starts at another frame of the file
        start(wav("long.wav", 3000));
        Field rightRead = RF_Vision.class.getDeclaredField("rightRead");
        rightRead.setAccessible(true);

        // A read that starts before frame STEP starts at 0.25: captured samples, not the initial zeros
        assertTrue(waitFor(() -> ((double[]) rightRead.get(app))[0] == 0.25));
        double[] published = (double[]) rightRead.get(app);
        double[] samples = published.clone();
        Thread.sleep(300);
        assertArrayEquals(samples, published);
    }

    @Test
    void closeRequestStopsCaptureLoop() throws Exception {
        start(signal);
        Thread capture = captureThread();

        closeWindow();

        assertFalse(capture.isAlive());
        assertFalse(onFx(stage::isShowing));
    }

    @Test
    void missingWavLeavesWindowRunningOnLastArrays() throws Exception {
        start(dir.resolve("missing.wav").toFile());

        assertTrue(waitFor(() -> captureThread() == null));
        assertTrue(onFx(stage::isShowing));
        assertEquals("Status: Running (Offset: 0)", onFx(statusLabel::getText));
        // The renderer keeps drawing the initial zeros at the centre
        assertTrue(green(400, 0.5));
    }

    /** Whether the canvas pixel at x (for its width of 800) and the fraction yPart of its height is green. */
    private boolean green(double x, double yPart) throws Exception {
        return onFx(() -> canvas.snapshot(null, null).getPixelReader()
                .getArgb((int) x + 1, (int) (canvas.getHeight() * yPart)) == GREEN);
    }

    private static Thread captureThread() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Audio-Capture-Thread")).findFirst().orElse(null);
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
        return condition.call();
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
