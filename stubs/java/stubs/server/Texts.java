// Stand-in for the chess game server, which can't be had here: the system notices it writes into
// the chat, in the language byte of the login (0 Spanish, 5 French, any other English). The
// tournament and VIP notices start the way the client's ChatFragment looks for to raise an alert.
package stubs.server;

enum Texts {
    SYSTEM("Sistema", "System", "Système"),
    JOINED("¡CORRECTO! Te has inscrito en el torneo {0}.", "You have succesfully joined the tournament {0}.",
        "Vous vous êtes inscrit au tournoi {0}."),
    LEFT("Te has dado de BAJA del torneo {0}.", "You have unsubscribed from the tournament {0}.",
        "Vous vous êtes désinscrit du tournoi {0}."),
    STARTS("El Torneo {0} empieza ahora.", "The tournament {0} starts now.", "Le tournoi {0} commence."),
    CLOSED("Lo sentimos, el torneo {0} no admite inscripciones.", "The tournament {0} takes no more players.",
        "Le tournoi {0} n'accepte plus d'inscriptions."),
    NOT_ENTERED("No estás inscrito en el torneo {0}.", "You are not in the tournament {0}.",
        "Vous n'êtes pas inscrit au tournoi {0}."),
    VIP_ONLY("Sólo los Socios VIPs pueden jugar el torneo {0}.", "Only vips can play the tournament {0}.",
        "Seuls les membres VIP peuvent jouer le tournoi {0}."),
    NO_TOURNAMENT("No hay ningún torneo {0}.", "There is no tournament {0}.", "Il n'y a pas de tournoi {0}."),
    NOT_PLAYING("{0} no está jugando ahora.", "{0} is not playing now.", "{0} ne joue pas maintenant."),
    UNKNOWN_COMMAND("Comando desconocido: {0}", "Unknown command: {0}", "Commande inconnue : {0}"),
    NOT_ONLINE("{0} no está conectado.", "{0} is not connected.", "{0} n'est pas connecté."),
    WON("El Torneo {0} ha terminado: gana {1}.", "The tournament {0} is over: {1} wins.",
        "Le tournoi {0} est terminé : {1} gagne."),
    CALLED_OFF("El Torneo {0} se ha anulado: faltan jugadores.", "The tournament {0} has been called off: too few players.",
        "Le tournoi {0} est annulé : pas assez de joueurs.");

    private final String es, en, fr;

    Texts(String es, String en, String fr) {
        this.es = es;
        this.en = en;
        this.fr = fr;
    }

    String in(int language, String... args) {
        String s = language == 0 ? es : language == 5 ? fr : en;
        for (int i = 0; i < args.length; i++)
            s = s.replace("{" + i + "}", args[i]);
        return s;
    }
}
