package b21db.util;

// Lock para simple sincronización de threads

public final class Lock {

  private boolean lock;

  // Previene el paso hasta que se active signal()

  public synchronized void await() throws InterruptedException {
    // await sets the flag itself, so a signal() sent before await() is lost. The loop guards
    // against spurious wakeups.
    lock=true;
    while(lock) wait();
  }

  // permite pasar

  public synchronized void signal() {
    lock=false;
    // Releases every thread waiting in await.
    notifyAll();
  }

}
