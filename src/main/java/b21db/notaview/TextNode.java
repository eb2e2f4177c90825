package b21db.notaview;

import b21.io.A21InputStream;
import b21.io.A21OutputStream;

import java.io.IOException;
import java.util.ArrayList;

    /**	Clase comentario para el manejo del texto de la partida
     */
    public class TextNode extends NotaNode {
        /**
         * This initializer runs after the super constructor, so nodes built from bytes also get an
         * empty list. It is not serialized.
         */
        protected ArrayList strs=new ArrayList();
        /**
         * No initializer, so the value set by readData during construction is kept.
         */
        protected String mess;

        /**
         * Generador del texto
         * @param nv Panel en el que está
         * @param tabStop int tabulación
         * @param mess String mensaje
         */
        public TextNode(NotaView nv, int tabStop, String mess) {
            super(nv, tabStop);
            this.mess=mess;
        }

        /**
         * Lectora del texto a partir de la tira de bytes obtenida del servidor
         * @param data Bytes obtenidos del servidor
         */
        protected TextNode(NotaView nv, byte[] data) {
            super(nv, data);
        }

        protected void readData(A21InputStream is) throws IOException{
            super.readData(is);
            mess=is.readUTF();
        }

        protected void writeData(A21OutputStream os) throws IOException{
            super.writeData(os);
            // A null message is written as "", so after a round trip it comes back as an empty
            // string.
            os.writeUTF(mess!=null?mess:"");
        }
    }
