/*
 * Change notification for the notation model. The id gives the kind of change. data holds the
 * payload: a Game for NEW_GAME, a list of NotaNode for NEW_DATA, or one node for inserts and
 * updates. idx gives the node position. toByteArray and fromByteArray turn it into a byte form,
 * one id byte followed by a payload that depends on the kind.
 */
package b21db.notaview;

import b21.io.A21InputStream;
import b21.io.A21OutputStream;

import b21db.engine.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MutableEvent
{
	public static final int NEW_GAME = 0;

	public static final int NEW_DATA = 1;

	public static final int NODE_INSERTED = 2;

	public static final int NODE_UPDATED = 3;

	public static final int NODE_DELETED = 4;

	public static final int NODE_SELECTED = 5;

	public int id;

	public int idx;

	public Object data;

	public MutableEvent(int anID, int anIdx, Object aData)
	{
		this(anID, aData);
		idx = anIdx;
	}

	public MutableEvent(int anID, Object aData)
	{
		id = anID;
		data = aData;
	}

	public MutableEvent(int anID, int anIdx)
	{
		id = anID;
		idx = anIdx;
	}

	/**
	 * Parse errors are only printed, leaving the fields as far as they were read.
	 */
	public MutableEvent(byte[] data)
	{
		fromByteArray(data);
	}

	public NotaNode getNode()
	{
		return (NotaNode) data;
	}

	public ArrayList getNodes()
	{
		return (ArrayList) data;
	}

	public Game getGame()
	{
		return (Game) data;
	}

	public int getIndex()
	{
		return idx;
	}

	public int getID()
	{
		return id;
	}

	/**
	 * Mirrors writeData. NEW_GAME restores only the tags into a new Game, and nodes are rebuilt by
	 * createNode with a null view. An unknown id reads nothing more.
	 */
	protected void readData(A21InputStream is)
	    throws java.io.IOException
	{
		id = is.readUnsignedByte();
		switch (id)
		{
		case NEW_GAME:
			{
				Game g = new Game();
				g.tags.load(is);
				data = g;
			}
			break;
		case NEW_DATA:
			{
				ArrayList nodes = new ArrayList();
				int n = is.readInt();

				for (int i = 0; i < n; i++)
				{
					int m = is.readUnsignedShort();
					byte[] bb = new byte[m];
					is.readFully(bb);
					nodes.add(NotaNode.createNode(null, bb));
				}
				data = nodes;
			}
			break;
		case NODE_INSERTED:
		case NODE_UPDATED:
			{
				idx = is.readUnsignedShort();
				int m = is.readUnsignedShort();
				byte[] bb = new byte[m];
				is.readFully(bb);
				data = NotaNode.createNode(null, bb);
			}
			break;
		case NODE_DELETED:
		case NODE_SELECTED:
			{
				// Read as a signed short, unlike the insert and update index, so an idx of -1
				// written as 0xFFFF comes back as -1.
				idx = is.readShort();
			}
			break;
		}
	}

	protected void writeData(A21OutputStream os)
	    throws java.io.IOException
	{
		// Only the low 8 bits of id are written, and they are read back unsigned, so ids above 255
		// do not round-trip.
		os.write(id);
		switch (id)
		{
		case NEW_GAME:
			((Game) data).tags.save(os, "");
			break;
		case NEW_DATA:
			{
				ArrayList nodes = (ArrayList) data;
				os.writeInt(nodes.size());
				for (int i = 0; i < nodes.size(); i++)
				{
					byte[] bb = ((NotaNode) nodes.get(i)).toByteArray();
					// Each node is written with a 16-bit length, so a node must serialize to at
					// most 65535 bytes to read back correctly.
					os.writeShort(bb.length);
					os.write(bb);
				}
			}
			break;
		case NODE_INSERTED:
		case NODE_UPDATED:
			{
				os.writeShort(idx);
				byte[] bb = ((NotaNode) data).toByteArray();
				os.writeShort(bb.length);
				os.write(bb);
			}
			break;
		case NODE_DELETED:
		case NODE_SELECTED:
			{
				os.writeShort(idx);
			}
			break;
		}
	}

	/**
	 * Write errors are only printed; the returned bytes may then be incomplete.
	 */
	public byte[] toByteArray()
	{
		ByteArrayOutputStream st = new ByteArrayOutputStream();
		try
		{
			A21OutputStream os = new A21OutputStream(st);
			writeData(os);
			os.close();
		} catch (java.io.IOException e)
		{
			System.err.println("MutableEvent.toByteArray: " + e);
		}
		return st.toByteArray();
	}

	protected void fromByteArray(byte[] data)
	{
		try
		{
			A21InputStream is = new A21InputStream(new ByteArrayInputStream(data));
			readData(is);
			is.close();
		} catch (Exception e)
		{
			System.err.println("MutableEvent.fromByteArray: " + e);
		}
	}
}
