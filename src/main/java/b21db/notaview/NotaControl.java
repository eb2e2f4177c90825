/*
 * Creates its notation view and header, each given a back reference to this control; standalone is
 * only stored.
 */
package b21db.notaview;

public class NotaControl
{
	boolean standalone = false;

	NotaView notaView;

	NotaHeader notaHeader;

	public NotaControl()
	{
		super();
		notaView = new NotaView(this);
		notaHeader = new NotaHeader(this);
	}

	public NotaControl(boolean standalone)
	{
		this();
		this.standalone = standalone;
	}
	
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	public NotaView getNotaView()
	{
		return notaView;
	}

}
