import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound card on machines that have none: serves the one mixer, StubSoundCard.
 */
public class StubMixerProvider extends MixerProvider {

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {StubSoundCard.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        return new StubSoundCard();
    }
}
