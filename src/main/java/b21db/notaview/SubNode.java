package b21db.notaview;

import b21.io.A21InputStream;
import b21.io.A21OutputStream;

import java.io.IOException;

    /** Clase que permite colapsar-descolapsar segmentos de partida
     */
    public class SubNode extends NotaNode {
        /**
         * Serialized after the type byte and tabNum. Like the other fields read in readData, it
         * has no initializer.
         */
        boolean opening;
        /**
         * Not serialized, so a node built from bytes always starts with this false.
         */
        boolean stateCollapsed;

        public SubNode(NotaView nv, int tabStop, boolean opening) {
            super(nv,tabStop);
            this.opening=opening;
            stateCollapsed=false;
        }

        protected SubNode(NotaView nv, byte[] data) {
            super(nv,data);
        }

        /** Copia los datos del nodo dado hacia el actual
         * @param n Nodo que contiene los datos actualizados
         */
        public void update(NotaNode n) {
            super.update(n);
            // Throws ClassCastException if n is not a SubNode.
            SubNode sn=(SubNode)n;
            opening=sn.opening;
        }

        protected void readData(A21InputStream is) throws IOException{
            super.readData(is);
            opening=is.readBoolean();
        }

        protected void writeData(A21OutputStream os) throws IOException{
            super.writeData(os);
            os.writeBoolean(opening);
        }
    }
