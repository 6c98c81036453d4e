/**
 * Entry point that hands the command-line arguments to RF_Vision, which starts the JavaFX
 * application.
 */
public class Launcher {
    public static void main(String[] args) {
        RF_Vision.main(args);
    }
}
