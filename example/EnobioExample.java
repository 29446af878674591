import com.qualeno.component.sensor.enobio.Enobio;
import com.qualeno.component.sensor.enobio.IEnobio;

/**
 * Example caller: connects to the Enobio, records for the number of seconds
 * given as its argument, prints each sample and disconnects.
 */
public class EnobioExample implements IEnobio {

	public void newValues(int ch1, int ch2, int ch3, int ch4, int status) {
		System.out.println(ch1 + " " + ch2 + " " + ch3 + " " + ch4 + " " + status);
	}

	public void reportInfo(String strInfo) {
		System.out.println("info: " + strInfo);
	}

	public void reportError(String strInfo) {
		System.out.println("error: " + strInfo);
	}

	public static void main(String[] args) throws InterruptedException {
		Enobio enobio = new Enobio(new EnobioExample());
		enobio.onAction();
		if (enobio.getEngine().getState() != 2)
			System.exit(1);
		enobio.startAction();
		Thread.sleep(1000L * Integer.parseInt(args[0]));
		enobio.stopAction();
		enobio.closeAction();
		enobio.offAction();
	}
}
