package jp.co.zallelix.xds.osdc;

import org.apache.logging.log4j.Logger;

// Kills the running formatter processes when the server shuts down
public class OsdcShutdownServerThread extends Thread {
	
	private Logger log = null;
	
	OsdcShutdownServerThread(Logger l) {
		log = l;
	}
	
	@Override
	public void run() {
		if(log != null) {
			log.info("server shutdown");

		    // Only processes still in the shared server list are destroyed.
		    for (Process p : OsdcXdsServer.formatterProcesses) {
		    	log.debug("killing Formatter process: " + p);
		        p.destroy();
		    }


		}
	}

}
