Bienvenue ${name} === Bonjour ${name}, votre compte sur ${site} est pret.
