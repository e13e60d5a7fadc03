package constants;

public enum SocialNetworks {

    Facebook("FB_"),
    Vkontakte("VK_");

    // prefix of the ids built from a social id : a new dna account's id, a social friend's id
    private final String tableIdPrefix;

    SocialNetworks(String tableIdPrefix) {
        this.tableIdPrefix = tableIdPrefix;
    }

    public String getTableIdPrefix() {
        return tableIdPrefix;
    }
}
