/*
 * Header linked to a NotaControl; updateValues does nothing.
 */
package b21db.notaview;

public class NotaHeader
{
	protected NotaControl nc;

	public NotaHeader(NotaControl nc)
	{
		super();
		this.nc = nc;
	}

	public void updateValues()
	{
	}

}
