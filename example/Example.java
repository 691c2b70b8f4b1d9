// Hands each URL on the command line to Edo_view, then ends after a few seconds,
// since the pool's threads keep the JVM alive.
import com.Edo_view;

public class Example {
	public static void main(String[] args) throws InterruptedException {
		for(String url : args){
			Edo_view.getInstance().setUrl(url);
			Edo_view.getInstance().start();
		}
		Thread.sleep(3000);
		System.exit(0);
	}
}
