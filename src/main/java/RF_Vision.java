import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * RF_Vision: signal display scope.
 * Captures stereo audio from the sound card and plots the right channel against sample position.
 */
public class RF_Vision extends Application {

    // Audio Configuration
    private static final float SAMPLE_RATE = 44100.0f;
    /**
     * 2048 frames at 44100 Hz is about 46 ms of signal per update, and 8192 raw bytes.
     */
    private static final int BUFFER_SAMPLES = 2048; // Number of frames captured and rendered per update
    private static final int BYTES_PER_FRAME = 4;   // 16-bit Stereo (2 bytes Left + 2 bytes Right)

    // Capture buffers; decoded samples are published to the renderer through the volatile read references
    private final byte[] rawAudioBuffer = new byte[BUFFER_SAMPLES * BYTES_PER_FRAME];
    private final double[] leftWrite = new double[BUFFER_SAMPLES];
    private final double[] rightWrite = new double[BUFFER_SAMPLES];
    
    private volatile double[] leftRead = new double[BUFFER_SAMPLES];
    private volatile double[] rightRead = new double[BUFFER_SAMPLES];

    private final AtomicBoolean syncRequested = new AtomicBoolean(false);
    private volatile boolean running = true;
    /**
     * Only read and written on the FX thread, so it needs no volatile.
     */
    private int syncOffset = 0;

    private Canvas canvas;
    private Label statusLabel;

    @Override
    public void start(Stage primaryStage) {
        canvas = new Canvas(800, 600);
        
        // Setup minimal UI controls
        Button syncButton = new Button("Synchronize");
        statusLabel = new Label("Status: Running (Offset: 0)");
        
        syncButton.setOnAction(event -> syncRequested.set(true));

        HBox controls = new HBox(15, syncButton, statusLabel);
        controls.setPadding(new Insets(10));
        controls.setStyle("-fx-background-color: #1e1e1e;");
        statusLabel.setTextFill(Color.LIGHTGRAY);

        BorderPane root = new BorderPane();
        root.setCenter(canvas);
        root.setBottom(controls);

        // Bind canvas size to pane size to dynamically resize
        canvas.widthProperty().bind(root.widthProperty());
        // Subtracting the controls' height keeps the plot from drawing under the button bar.
        canvas.heightProperty().bind(root.heightProperty().subtract(controls.heightProperty()));

        Scene scene = new Scene(root, 800, 600);
        primaryStage.setTitle("RF_Vision - Sound Card Signal Plotter");
        primaryStage.setScene(scene);
        // The capture loop sees this only between reads.
        primaryStage.setOnCloseRequest(event -> running = false);
        primaryStage.show();

        // Spin up the background audio capture thread
        startAudioThread();
        
        // Launch the rendering loop tied to screen refresh
        startRenderLoop();
    }

    private void startAudioThread() {
        Thread audioThread = new Thread(() -> {
            AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 2, true, false); // 16-bit Stereo Signed LE
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

            try (TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info)) {
                // 16384 bytes, which holds two reads' worth of frames.
                line.open(format, rawAudioBuffer.length * 2); // Internal line buffer size
                line.start();

                while (running) {
                    // After a short read, entries past samplesRead keep their earlier values.
                    int bytesRead = line.read(rawAudioBuffer, 0, rawAudioBuffer.length);
                    int samplesRead = bytesRead / BYTES_PER_FRAME;

                    // Decode 16-bit signed little-endian PCM bytes into double channel arrays [-1.0, 1.0]
                    for (int i = 0; i < samplesRead; i++) {
                        int byteIdx = i * BYTES_PER_FRAME;
                        
                        // Left channel
                        short leftSample = (short) ((rawAudioBuffer[byteIdx + 1] << 8) | (rawAudioBuffer[byteIdx] & 0xFF));
                        // Right channel
                        short rightSample = (short) ((rawAudioBuffer[byteIdx + 3] << 8) | (rawAudioBuffer[byteIdx + 2] & 0xFF));
                        
                        // Dividing by 32768 maps samples into [-1.0, 1.0): 32767 becomes about
                        // 0.99997.
                        leftWrite[i] = leftSample / 32768.0;
                        rightWrite[i] = rightSample / 32768.0;
                    }

                    // Publish copies of the decoded samples, so the next decode never writes into the
                    // arrays the renderer draws
                    double[] tempL = leftRead;
                    double[] tempR = rightRead;
                    leftRead = leftWrite.clone();
                    rightRead = rightWrite.clone();
                    
                    // Copy the previous read buffers back into the write buffers
                    System.arraycopy(tempL, 0, leftWrite, 0, BUFFER_SAMPLES);
                    System.arraycopy(tempR, 0, rightWrite, 0, BUFFER_SAMPLES);
                }
            } catch (LineUnavailableException e) {
                // The thread ends here, and the renderer keeps drawing the last published arrays.
                e.printStackTrace();
            }
        }, "Audio-Capture-Thread");

        // Daemon, so a read that is still blocked cannot keep the JVM alive after the window
        // closes.
        audioThread.setDaemon(true);
        audioThread.start();
    }

    private void startRenderLoop() {
        GraphicsContext gc = canvas.getGraphicsContext2D();

        AnimationTimer timer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                double width = canvas.getWidth();
                double height = canvas.getHeight();
                // Skips frames before layout gives the canvas a size.
                if (width <= 0 || height <= 0) return;

                // Take local references to the current frame data
                double[] currentLeft = leftRead;
                double[] currentRight = rightRead;

                // Handle Synchronization Request Trigger
                if (syncRequested.getAndSet(false)) {
                    // Detection runs on the left channel while the plot draws the right, and it
                    // returns 1 to 2047, never 0.
                    syncOffset = detectRampStart(currentLeft);
                    statusLabel.setText("Status: Synchronized (Offset: " + syncOffset + ")");
                }

                // Clear screen to black
                gc.setFill(Color.BLACK);
                gc.fillRect(0, 0, width, height);

                // Draw vertical center line
                double centerX = width / 2.0;
                gc.setStroke(Color.DARKSLATEGRAY);
                gc.strokeLine(centerX, 0, centerX, height);

                // Plot the right channel (X) against sample position (Y)
                gc.setFill(Color.LIMEGREEN);
                
                // An offset of 48 plots 2000 points at height/2000 spacing, and the count is never
                // zero.
                int pointsToPlot = BUFFER_SAMPLES - syncOffset;
                double yStep = height / pointsToPlot;

                for (int i = 0; i < pointsToPlot; i++) {
                    // Index wrapping offset relative to trigger position
                    int sampleIdx = (syncOffset + i) % BUFFER_SAMPLES;
                    
                    // X is driven by the Right Channel
                    // Shift right channel to center and scale
                    double amplitude = currentRight[sampleIdx];
                    // Full scale reaches 45% of width from center: at width 800, x spans 40 to
                    // 760.
                    double x = centerX + (amplitude * (width * 0.45));
                    double y = i * yStep;

                    // Scatter pixel
                    gc.fillRect(x, y, 2, 2);
                }
            }
        };
        timer.start();
    }

    /**
     * Returns the index of the steepest rising step between consecutive left channel samples.
     */
    private int detectRampStart(double[] leftChannel) {
        // Starting at -MAX_VALUE makes the first step always win, and the strict comparison keeps
        // the earliest of equal slopes.
        double maxSlope = -Double.MAX_VALUE;
        int bestIndex = 0;

        for (int i = 1; i < leftChannel.length; i++) {
            double slope = leftChannel[i] - leftChannel[i - 1];
            if (slope > maxSlope) {
                maxSlope = slope;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    public static void main(String[] args) {
        launch(args);
    }
}
