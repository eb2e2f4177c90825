package b21db.notaview;

import b21.io.A21InputStream;
import b21.io.A21OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Clase que define los nodos de texto y movimiento que componen una partida en NotaView
 */
 public abstract class NotaNode {
    /**
     * Screen rectangle of the node, selection and collapse state are view-only; they are never
     * written by writeData or copied by update.
     */
    protected int left,right,top,bottom,width; // coordenadas del rectángulo que ocupa el nodo sobre el panel
    protected boolean selected=false; // si es seleccionado o no
   protected int tabNum; // número de tabulaciones hacia la derecha
   protected NotaView nv; // Panel en el que está -- para poder refrescar los nodos
    protected boolean collapsed=false; // Si se colapsa al presionar una {}

    /**
     * Constructor de un nodo. Fija la variable nv, el panel en el que está, para poder refrescar los nodos
     * @param nv Panel en el que está. Para poder refrescar los nodos
     * @param tabStop nº de tabulaciones hacia la derecha
     */
    public NotaNode(NotaView nv, int tabStop) {
        tabNum=tabStop;
        this.nv = nv;
    }

    /**
     * Crea un nodo dada una tira de bytes, propias de una petición al servidor
     * @param data Tira de bytes que contiene la información relativa al nodo
     */
    protected NotaNode(NotaView nv, byte[] data) {
        // readData runs inside this constructor, before subclass field initializers. A subclass
        // field filled in readData must have no initializer, or the value read would be
        // overwritten.
        this.nv = nv;
        try {
            A21InputStream is=new A21InputStream(new ByteArrayInputStream(data));
            readData(is);
            is.close();
        } catch (Exception e) {
            // On a read error the node keeps the fields read before the failure, and the rest stay
            // at their defaults.
            System.err.println("NotaNode.readData: "+e.toString());
        }

    }

    /**
     * Copia los datos relativos al nodo hacia el actual
     * @param nn Nodo que contiene los datos actualizados
     */
    public void update(NotaNode nn) {
        // Only tabNum is copied here; selection, collapse state and coordinates stay as they were.
        tabNum=nn.tabNum;
    }

    /**
     * Número de tabulaciones hacia la derecha
     * @return int número de tabulaciones
     */
    public int getTabNum() {
        return tabNum;
    }

    /**
     * Verdadero si el nodo está seleccionado
     * @return boolean seleccionado
     */
    public boolean isSelected() {return selected;}

    /**
     * Fija si es seleccionado o no
     * @param sel true seleccionado
     */
    public void setSelected(boolean sel) {selected=sel;}

    /**
     * Verdadero si está colapsado
     * @return boolean colapsado
     */
    public boolean isCollapsed() {return collapsed;}

    /**
     * Fija el estado del nodo: colapsado o no
     * @param col true colapsado
     */
    public void setCollapsed(boolean col) {this.collapsed=col;}

    /**
     * Fija el NotaView donde se encuentra el nodo
     * @param nv Panel que muestra los nodos
     */
    public void setNotaView(NotaView nv) {this.nv = nv;}

    /**
     * Genera un nodo a partir del byte[] recibido del servidor
     * @param nv Panel en el que se dibuja el nodo
     * @param data byte[] de información referente al nodo
     * @return NotaNode instancia de la clase TextNode, MoveNode, TermNode o SubNode
     */
    public static NotaNode createNode(NotaView nv, byte[] data) {
        NotaNode node;

        // The first byte is the type tag, read unsigned. Empty data throws
        // ArrayIndexOutOfBoundsException, and tags outside 1 to 4 are rejected.
        switch(data[0]&255) {
            case 1:
                node=new TextNode(nv, data);
                break;
            case 2:
                node=new MoveNode(nv, data);
                break;
            case 3:
                node=new TermNode(nv, data);
                break;
            case 4:
                node=new SubNode(nv, data);
                break;
            default:
                throw new RuntimeException("Unknown node type: "+(data[0]&255));
        }

        return node;
    }

    protected void readData(A21InputStream is) throws IOException{
        // The type byte was already used by createNode to pick the class, so here it is only
        // skipped.
        is.readUnsignedByte(); // tipo de nodo
        tabNum=is.readUnsignedByte();
    }

    //Rellena bytes con la información del nodo, llamado desde las clases hijas
    protected void writeData(A21OutputStream os) throws IOException{

        // The test is on the exact class, so TermNode writes 3 and not MoveNode's 2. These tags
        // must match the cases in createNode; any other subclass writes 0, which createNode
        // rejects.
        if(getClass()==TermNode.class)os.writeByte(3);
        else if(getClass()==MoveNode.class)os.writeByte(2);
        else if(getClass()==TextNode.class)os.writeByte(1);
        else if(getClass()==SubNode.class)os.writeByte(4);
        else os.writeByte(0);

        os.writeByte(tabNum);

    }

    /**
     *  Devuelve una tira de bytes con la información relativa al nodo
     * @return byte[] datos del nodo
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream st = new ByteArrayOutputStream();

        try {
            A21OutputStream os = new A21OutputStream(st);
            writeData(os);
            os.close();
        } catch(IOException e) {
            System.err.println("NotaNode.toByteArray: "+e);
        }

        // If writing fails, the bytes written before the error are still returned.
        return st.toByteArray();
    }
}
