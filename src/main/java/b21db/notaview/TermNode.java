package b21db.notaview;

import b21.io.A21InputStream;
import b21.io.A21OutputStream;

import java.io.IOException;

    /** Clase derivada de MoveNode para el manejo del término de la partida
     */
    public class TermNode extends MoveNode {

        /**
         * No initializer, because readData sets this during the super constructor.
         */
        protected boolean starting;

        /**
         * Generador de la partida terminada
         * @param mess String resultado de la partida
         * @param moveNum int número del movimiento
         * @param fen String posición del tablero
         * @param starting boolean si es el inicio de la partida debe ser true
         */
        public TermNode(NotaView nv, String mess, int moveNum, String fen, boolean starting) {
            // The superclass sets its own move fields. fullMove and fen are then overwritten
            // below.
            super(nv, 0, "", moveNum, fen, -1,-1,-1, 0,0,0);
            this.starting=starting;
            // The result message is kept in fullMove, while getNotation returns an empty string.
            fullMove=mess;
            this.fen=fen;
        }

        /**
         * Lectora del nodo a partir de la tira de bytes obtenida del servidor
         * @param data Bytes obtenidos del servidor
         */
        protected TermNode(NotaView nv, byte[] data) {
            super(nv, data);
        }

       public String getNotation() {
            return "";
        }

        protected void readData(A21InputStream is) throws IOException{
            super.readData(is);
            // Read after all MoveNode data, so writeData must write in the same order. The type
            // byte is 3 even though the class extends MoveNode.
            starting=is.readBoolean();
        }

        protected void writeData(A21OutputStream os) throws IOException{
            super.writeData(os);
            os.writeBoolean(starting);
        }
    }
