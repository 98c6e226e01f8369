Welcome ${name} === Hello ${name}, your account on ${site} is ready.
