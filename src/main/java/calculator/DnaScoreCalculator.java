package calculator;

import db.model.SocialInfluenceEntity;

import java.util.List;

public class DnaScoreCalculator {

    /**
     * The DNA score : the sum of the influences in the list (one per social network of the account),
     * where null stands for a network the account lacks.
     */
    public static Double calculateDnaScores(List<Object> influenceEntities) {
        double scores = 0d;
        for (Object eachEntity : influenceEntities) {
            if (eachEntity != null) {
                scores += ((SocialInfluenceEntity) eachEntity).getInfluence();
            }
        }
        return scores;
    }
}
